/*
 * Shows a loading screen with a progress bar while it runs one of two loading jobs, chosen by
 * tipo, and then hands the display to another screen. The first paint call runs the whole job
 * synchronously through barraProgreso, which bumps progreso and forces repaints so paint redraws
 * the bar as the job goes. Job 0 fills the level's tile images and then shows the level. Job 1
 * reads saved records from the record store into the shared arrays of BelveRa and then builds and
 * shows the menu.
 */
package belvera.src;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Cargando extends Canvas {
    BelveRa belvera;
    public int tipo; // tipo 0: Carga Nivel,  tipo 1: Carga Records
    public int progreso = 0;
    /**
     * Divisor for the bar width in paint; barraProgreso sets it before the bar is first drawn.
     */
    public int max_progreso;
    public String texto = "";
    public boolean bGenerarBarraProgreso = true;

    public Cargando(BelveRa sj, int tipo) {
        this.belvera = sj;
        this.tipo = tipo;

        // The canvas size is stored on BelveRa because paint here and the ElegirNivel screen take
        // their layout from CANVAS_ANCHO and CANVAS_ALTO.
        belvera.CANVAS_ANCHO = getWidth();
        belvera.CANVAS_ALTO = getHeight();
    }

    public void barraProgreso() {
        switch (tipo) {
            case 0: { //Carga Nivel
                texto = "Loading...";
                max_progreso = 7;

                int i;
                // Slots 0 to 6 come from image files; slot 7 is a plain white tile made in code at
                // the cell size.
                belvera.nivel.bloques = new Image[8];
                belvera.nivel.bloques[7] = Image.createImage(belvera.nivel.ladoCelda, belvera.nivel.ladoCelda);
                Graphics gSprite = belvera.nivel.bloques[7].getGraphics();
                gSprite.setColor(BelveRa.BLANCO);
                gSprite.fillRect(0, 0, belvera.nivel.ladoCelda, belvera.nivel.ladoCelda);

                for (i = 0; i <= 6; i++) {
                    try {
                        // The file name joins cell size and index, e.g. ladoCelda 16 and i 3 give
                        // /images/16-3.png. A failed load leaves that slot null, but progress
                        // still advances, so the bar always reaches 7.
                        belvera.nivel.bloques[i] = Image.createImage("/images/" + belvera.nivel.ladoCelda + "-" + i + ".png");
                    } catch (IOException ex) {
                        System.out.println(ex.toString() + " Fallo al carga /images/" + belvera.nivel.ladoCelda + "-" + i + ".png");
                    }
                    progreso++;
                    repaint();
                    serviceRepaints();
                }
                // Loading is done, so the level screen takes over the display.
                belvera.display.setCurrent(belvera.nivel);
                break;
            }
            case 1: { //Carga Records
                texto = "EJ3 BelveRa";
                max_progreso = belvera.nivelesCompletados;
                // Guards the division in paint when no level has been completed yet.
                if (max_progreso == 0) max_progreso = 1;

                // 100 niveles, indexados desde 1
                belvera.recordsRegistroID = new int[BelveRa.NUMERO_NIVELES + 1];
                belvera.recordsNumMov = new int[BelveRa.NUMERO_NIVELES + 1];
                belvera.recordsNombre = new String[BelveRa.NUMERO_NIVELES + 1];
                belvera.recordsTimestamp = new long[BelveRa.NUMERO_NIVELES + 1];

                try {
                    // Opened with create set to true, so a first run gets an empty store instead
                    // of an exception.
                    belvera.tablaRecords = RecordStore.openRecordStore("Records", true);
                    System.out.println("Tabla de records abierta");

                    // Leer todos los récord desde el RecordStore y cargar la tabla en memoria RAM
                    for (int i = 1; i <= belvera.nivelesCompletados; i++) {
                        try {
                            // Record IDs are read as 1 to nivelesCompletados, so one record per
                            // completed level with consecutive IDs is expected.
                            ByteArrayInputStream bais = new ByteArrayInputStream(belvera.tablaRecords.getRecord(i));
                            DataInputStream dis;
                            try {
                                dis = new DataInputStream(bais);
                                // Each record is read as int level, int move count, UTF name, long
                                // timestamp, in this order.
                                int nivel = dis.readInt();
                                int numMov = dis.readInt();
                                String nombre = dis.readUTF();
                                long timestamp = dis.readLong();

                                // The arrays are indexed by the level stored inside the record,
                                // not by the record ID; recordsRegistroID keeps the ID for that
                                // level. A level above 100 would fall outside the arrays.
                                belvera.recordsRegistroID[nivel] = i;   // puntero al registro
                                belvera.recordsNumMov[nivel] = numMov;
                                belvera.recordsNombre[nivel] = nombre;
                                belvera.recordsTimestamp[nivel] = timestamp;
                                System.out.println("    cargarRecord::nivel " + nivel);

                            } catch (IOException e) {
                                System.out.println(e.toString() + " cargarRecord::dis registro:" + i);
                            }
                        } catch (RecordStoreException e) {
                            System.out.println(e.toString() + " cargarRecord::bais registro:" + i);
                        }
                        // Progress counts every record tried, whether read or failed; the bar is
                        // redrawn only every 10 records, at 10, 20, 30 and so on.
                        progreso++;
                        if (progreso % 10 == 0) {
                            repaint();
                            serviceRepaints();
                        }
                    }
                } catch (RecordStoreException e) {
                    System.out.println(e.toString());
                }
                belvera.menu = new Menu(belvera);
                belvera.display.setCurrent(belvera.menu);
                break;
            }
        }

    } //fin barraProgreso()

    public void paint(Graphics g) {

        if (bGenerarBarraProgreso) {
            // Cleared before the job runs, because barraProgreso calls repaint and
            // serviceRepaints, which re-enter paint; that nested paint then only draws the bar.
            bGenerarBarraProgreso = false;
            barraProgreso();
        }
        g.setFont(belvera.fuenteMN);   //setFont antes de comprobar el tamaño de la fuente.

        g.setColor(BelveRa.NEGRO);
        g.fillRect(0, 0, belvera.CANVAS_ANCHO, belvera.CANVAS_ALTO);

        g.setColor(BelveRa.BLANCO);
        g.drawRect(1, belvera.CANVAS_ALTO / 2, belvera.CANVAS_ANCHO - 2, belvera.fuenteMN.getHeight());
        g.drawString(texto, belvera.CANVAS_ANCHO / 2, belvera.CANVAS_ALTO / 2 - 5, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(BelveRa.ROJO);
        // Bar width scales progreso to the inner width, e.g. width 176, progreso 3, max_progreso 7
        // gives 3*170/7 = 72 pixels; at progreso equal to the max it is 170, reaching from x 3 to
        // the frame's inner edge.
        g.fillRect(3, belvera.CANVAS_ALTO / 2 + 2, progreso * (belvera.CANVAS_ANCHO - 6) / max_progreso, belvera.fuenteMN.getHeight() - 3);
    }

}
