/*
 * Level picker screen: a top bar of five buttons steps the current level back or forward by 10 or
 * 1 or confirms it, and below it a scaled preview of the level's board is drawn with its name,
 * size and saved record. Every step replaces belvera.nivel with a new Nivel for nivelActual, so
 * paint always draws the chosen level, and confirming hands that same Nivel to a type 0 Cargando
 * that loads its tiles. Cursor moves repaint only the top bar through the clipping flag, while a
 * fire press forces a full repaint.
 */
package belvera.src;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ElegirNivel extends Canvas {
    BelveRa belvera;

    /**
     * Cell codes read from nivel.tablero; each maps to a colour in the board preview.
     */
    public static final int ESPACIO = 0;
    public static final int MURO = 1;
    public static final int ALMACEN = 2;
    public static final int PUNTERO = 3;
    public static final int CAJA = 4;
    public static final int PUNTERO_ALMACEN = 5;
    public static final int CAJA_ALMACEN = 6;

    public boolean bHacerClipping = false; //Si es true, paint solo repinta la barra superior

    /**
     * Selected button, 0 to 4 from the left: 0 and 1 go back 10 and 1, 2 confirms, 3 and 4 go
     * forward 1 and 10. It starts on the confirm button.
     */
    int indice = 2;

    public ElegirNivel(BelveRa sj) {
        this.belvera = sj;
        // Built up front so paint has a board to draw on the first frame.
        belvera.nivel = new Nivel(sj, sj.nivelActual);
    }

    protected void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {

            case Canvas.LEFT:
                // Clamped at both ends; the cursor does not wrap.
                if (indice > 0) indice = indice - 1;
                break;
            case Canvas.RIGHT:
                if (indice < 4) indice = indice + 1;
                break;
            case Canvas.FIRE: {
                // Any fire press makes the next paint redraw the whole screen, since the preview
                // and text may now belong to another level.
                bHacerClipping = false;
                switch (indice) {
                    case 0: //10 atras
                        // Steps back only if the result stays at least 1, e.g. from 11 to 1; from
                        // 10 or less nothing happens.
                        if (belvera.nivelActual > 10) {
                            belvera.nivelActual = belvera.nivelActual - 10;
                            belvera.nivel = new Nivel(belvera, belvera.nivelActual);
                        }
                        break;
                    case 1: //1 atras
                        if (belvera.nivelActual > 1) {
                            belvera.nivelActual = belvera.nivelActual - 1;
                            belvera.nivel = new Nivel(belvera, belvera.nivelActual);
                        }
                        break;
                    case 2: /**OK**/
                        // Confirming keeps the Nivel already built for nivelActual; Cargando loads
                        // its tile images and then shows it.
                        belvera.cargando = new Cargando(belvera, 0);
                        belvera.display.setCurrent(belvera.cargando);
                        break;
                    case 3: //1 alante
                        // Levels are capped at 100, matching the size of the record arrays.
                        if (belvera.nivelActual + 1 <= 100) {
                            belvera.nivelActual = belvera.nivelActual + 1;
                            belvera.nivel = new Nivel(belvera, belvera.nivelActual);
                        }
                        break;
                    case 4: //10 alante
                        // E.g. from 90 this reaches 100, but from 91 nothing happens.
                        if (belvera.nivelActual + 10 <= 100) {
                            belvera.nivelActual = belvera.nivelActual + 10;
                            belvera.nivel = new Nivel(belvera, belvera.nivelActual);
                        }
                        break;
                }
                break;
            }
            default:
                // Other keys leave the state unchanged and skip the repaint.
                return;
        }
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        if (bHacerClipping) {
            // After a full paint, cursor moves only redraw the top bar strip, one font height
            // tall.
            g.setClip(0, 0, belvera.CANVAS_ANCHO, belvera.fuenteMN.getHeight());
        }
        // Set after the check, so the first paint after construction or after a fire press draws
        // everything.
        bHacerClipping = true;
        g.setColor(BelveRa.BLANCO);
        g.fillRect(0, 0, belvera.CANVAS_ANCHO, belvera.CANVAS_ALTO);

        g.setColor(BelveRa.AZUL);
        g.fillRect(0, 0, belvera.CANVAS_ANCHO, belvera.fuenteMN.getHeight());
        // Buttons sit at the far left, one quarter, the middle, three quarters and the far right
        // of the width.
        int anchoCuarto = belvera.CANVAS_ANCHO / 4;

        g.setFont(belvera.fuenteMN);
        g.setColor(BelveRa.NEGRO);
        if (indice == 0) g.setColor(BelveRa.ROJO);
        // Each arrow is drawn twice one pixel apart to look bold; the selected button is drawn
        // red.
        g.drawString("<<", 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString("<<", 1, 0, Graphics.TOP | Graphics.LEFT);

        g.setColor(BelveRa.NEGRO);
        if (indice == 1) g.setColor(BelveRa.ROJO);
        g.drawString("<", anchoCuarto, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawString("<", anchoCuarto + 1, 0, Graphics.TOP | Graphics.HCENTER);

        g.setColor(BelveRa.NEGRO);
        if (indice == 2) g.setColor(BelveRa.ROJO);
        g.drawString("L: " + belvera.nivelActual, belvera.CANVAS_ANCHO / 2, 0, Graphics.TOP | Graphics.HCENTER);
        g.setColor(BelveRa.NEGRO);
        if (indice == 3) g.setColor(BelveRa.ROJO);
        g.drawString(">", 3 * anchoCuarto, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawString(">", 3 * anchoCuarto - 1, 0, Graphics.TOP | Graphics.HCENTER);

        g.setColor(BelveRa.NEGRO);
        if (indice == 4) g.setColor(BelveRa.ROJO);
        g.drawString(">>", belvera.CANVAS_ANCHO, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawString(">>", belvera.CANVAS_ANCHO - 1, 0, Graphics.TOP | Graphics.RIGHT);

        // DIBUJAR TABLERO DE SELECCION
        //Ajustar medida_celda para que todo el nivel se vea en el area reservada
        int medida_celda = belvera.CANVAS_ANCHO / 2 / belvera.nivel.ancho;
        // The cell size is the smaller of the two fits, so the whole board fits a square half the
        // canvas width wide on the left, e.g. width 176 and a 20x16 board give 88/20 = 4 and 88/16
        // = 5, so 4.
        if (((belvera.CANVAS_ANCHO / 2) / belvera.nivel.alto) < medida_celda)
            medida_celda = belvera.CANVAS_ANCHO / 2 / belvera.nivel.alto;
        // Centres the board vertically below the top bar, e.g. height 208, font height 16 and 16
        // rows of 4 pixels: (208-16-64)/2 = 64, plus 16 puts row 0 at y 80.
        int offsetAltoMapaPix = (belvera.CANVAS_ALTO - belvera.fuenteMN.getHeight() - medida_celda * belvera.nivel.alto) / 2;
        offsetAltoMapaPix = belvera.fuenteMN.getHeight() + offsetAltoMapaPix;
        for (int y = 0; y < belvera.nivel.alto; y++) {
            for (int x = 0; x < belvera.nivel.ancho; x++) {
                switch (belvera.nivel.tablero[y][x]) {
                    case ESPACIO:
                        g.setColor(BelveRa.COLOR_ESPACIO);
                        g.fillRect(x * medida_celda, y * medida_celda + offsetAltoMapaPix, medida_celda, medida_celda);
                        break;
                    case MURO:
                        g.setColor(BelveRa.COLOR_MURO);
                        g.fillRect(x * medida_celda, y * medida_celda + offsetAltoMapaPix, medida_celda, medida_celda);
                        break;
                    case ALMACEN:
                        g.setColor(BelveRa.COLOR_ALMACEN);
                        g.fillRect(x * medida_celda, y * medida_celda + offsetAltoMapaPix, medida_celda, medida_celda);
                        break;
                    // Player cell: grey floor with a red disc; on a storage spot the floor is
                    // yellow instead.
                    case PUNTERO:
                        g.setColor(BelveRa.COLOR_ESPACIO);
                        g.fillRect(x * medida_celda, y * medida_celda + offsetAltoMapaPix, medida_celda, medida_celda);
                        g.setColor(BelveRa.COLOR_PUNTERO);
                        g.fillArc(x * medida_celda, y * medida_celda + offsetAltoMapaPix, medida_celda, medida_celda, 0, 360);
                        break;
                    case CAJA:
                        g.setColor(BelveRa.COLOR_CAJA);
                        g.fillRect(x * medida_celda, y * medida_celda + offsetAltoMapaPix, medida_celda, medida_celda);
                        break;
                    case PUNTERO_ALMACEN:
                        g.setColor(BelveRa.COLOR_ALMACEN);
                        g.fillRect(x * medida_celda, y * medida_celda + offsetAltoMapaPix, medida_celda, medida_celda);
                        g.setColor(BelveRa.COLOR_PUNTERO);
                        g.fillArc(x * medida_celda, y * medida_celda + offsetAltoMapaPix, medida_celda, medida_celda, 0, 360);
                        break;
                    // Box on storage: brown cell with a yellow outline.
                    case CAJA_ALMACEN:
                        g.setColor(BelveRa.COLOR_CAJA);
                        g.fillRect(x * medida_celda, y * medida_celda + offsetAltoMapaPix, medida_celda, medida_celda);
                        g.setColor(BelveRa.COLOR_ALMACEN);
                        g.drawRect(x * medida_celda, y * medida_celda + offsetAltoMapaPix, medida_celda - 1, medida_celda - 1);
                        break;
                }
            }
        }

        // DIBUJAR TEXTO A LA DERECHA
        g.setColor(BelveRa.NEGRO);
        g.setFont(belvera.fuenteMN);
        // Level details stack down from the right edge, starting just below the top bar.
        g.drawString(belvera.nivel.nombre, belvera.CANVAS_ANCHO, belvera.fuenteMN.getHeight(), Graphics.RIGHT | Graphics.TOP);
        g.setFont(belvera.fuenteM);
        g.drawString(belvera.nivel.numAlmacenes + " bo.", belvera.CANVAS_ANCHO, 2 * belvera.fuenteMN.getHeight(), Graphics.RIGHT | Graphics.TOP);
        g.drawString(belvera.nivel.ancho + "x" + belvera.nivel.alto, belvera.CANVAS_ANCHO, 3 * belvera.fuenteM.getHeight(), Graphics.RIGHT | Graphics.TOP);
        // A non-zero move count in recordsNumMov marks a saved record for this level; the record
        // details themselves come from the Nivel object.
        if (belvera.recordsNumMov[belvera.nivelActual] != 0) {
            Date fecha = new Date(belvera.nivel.timestampRecord);
            Calendar tiempoRecord = Calendar.getInstance();
            tiempoRecord.setTime(fecha);
            // Record lines stack up from the bottom right: name, date, moves, then the RECORD
            // heading.
            g.drawString(belvera.nivel.nombreRecord, belvera.CANVAS_ANCHO, belvera.CANVAS_ALTO, Graphics.RIGHT | Graphics.BOTTOM);
            // Calendar months start at 0, hence the +1; the date reads day-month-year.
            g.drawString(tiempoRecord.get(Calendar.DAY_OF_MONTH) + "-" + (tiempoRecord.get(Calendar.MONTH) + 1) + "-" + tiempoRecord.get(Calendar.YEAR), belvera.CANVAS_ANCHO, (belvera.CANVAS_ALTO - belvera.fuenteM.getHeight()), Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(belvera.nivel.movRecord + "mov.", belvera.CANVAS_ANCHO, (belvera.CANVAS_ALTO - 2 * belvera.fuenteM.getHeight()), Graphics.RIGHT | Graphics.BOTTOM);
            g.setFont(belvera.fuenteMN);
            g.drawString("RECORD", belvera.CANVAS_ANCHO, (belvera.CANVAS_ALTO - 3 * belvera.fuenteMN.getHeight()), Graphics.RIGHT | Graphics.BOTTOM);
        } else {
            g.setFont(belvera.fuenteMN);
            g.drawString("NO RECORD!!", belvera.CANVAS_ANCHO, belvera.CANVAS_ALTO, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
