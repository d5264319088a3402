/*
 * Plays level 1 through the real level screen and checks its drawing, moves with boxes and undo,
 * the key 0 game menu, the information keys and the # quit prompt. Each test starts clean and
 * reaches the screen with Emulador.jugar, which confirms the level chosen by default. In the board
 * above, 1 is a wall, 3 the player, 4 a box, 2 an ALMACEN cell and 0 a free cell. The player
 * starts at row 1, column 1.
 */
package belvera.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * La pantalla de juego, en el nivel 1:
 * 1111111
 * 1300021
 * 1040011
 * 1000001
 * 1111111
 */
public class NivelTest {

    @Test
    public void confirmarElNivelCargaSusPiezasYLoPinta() throws Exception {
        BelveRa belvera = Emulador.arrancar(true);
        Nivel n = Emulador.jugar(belvera);
        // There is one block image per cell code from 0 to 7, each a square of ladoCelda pixels.
        assertEquals(8, n.bloques.length);
        for (int i = 0; i < n.bloques.length; i++) {
            assertEquals(n.ladoCelda, n.bloques[i].getWidth());
            assertEquals(n.ladoCelda, n.bloques[i].getHeight());
        }
        // El centro de cada celda tiene el color de su pieza
        int[] colores = {0xBBBBBB, 0x00AA00, 0xFFFF00, 0xFF0000, 0x997000, 0xFF0000, 0x997000, 0xFFFFFF};
        // Painting into an off-screen image of canvas size lets the test read the pixels back with
        // getRGB.
        Image pantalla = Image.createImage(belvera.CANVAS_ANCHO, belvera.CANVAS_ALTO);
        n.paint(pantalla.getGraphics());
        int[] punto = new int[1];
        for (int i = 0; i < n.alto; i++) {
            for (int j = 0; j < n.ancho; j++) {
                // Samples the middle pixel of cell (i,j). For example, with x0 = 4 and ladoCelda =
                // 12, column 2 is read at x = 4 + 24 + 6 = 34.
                pantalla.getRGB(punto, 0, 1, n.x0 + j * n.ladoCelda + n.ladoCelda / 2, n.y0 + i * n.ladoCelda + n.ladoCelda / 2, 1, 1);
                // The expected colour is looked up by the cell's code, so codes 5 and 6 must show
                // the same colours as 3 and 4.
                assertEquals("celda " + i + "," + j, colores[n.tablero[i][j]], punto[0] & 0xFFFFFF);
            }
        }
    }

    @Test
    public void elJugadorSeMueveEmpujaCajasYDeshace() throws Exception {
        BelveRa belvera = Emulador.arrancar(true);
        Nivel n = Emulador.jugar(belvera);
        Emulador.accion(belvera, Canvas.LEFT);
        // Column 0 is a wall, so the move is refused and not counted.
        assertEquals(0, n.movTotal);
        assertEquals(1, n.puntero_j);
        Emulador.accion(belvera, Canvas.RIGHT);
        Emulador.accion(belvera, Canvas.DOWN);
        assertEquals(2, n.movTotal);
        // After RIGHT to (1,2), DOWN pushes the box at (2,2) to (3,2), and both steps count.
        assertEquals(Nivel.CAJA, n.tablero[3][2]);
        assertEquals(Nivel.PUNTERO, n.tablero[2][2]);
        Emulador.accion(belvera, Canvas.DOWN);
        // Row 4 is wall, so the box cannot go further, and the refused push neither counts nor
        // moves the player.
        assertEquals(2, n.movTotal);
        assertEquals(2, n.puntero_i);

        Emulador.accion(belvera, Canvas.FIRE);
        // FIRE undoes the last move, box included, and takes one from the count.
        assertEquals(1, n.movTotal);
        assertEquals(Nivel.CAJA, n.tablero[2][2]);
        assertEquals(Nivel.ESPACIO, n.tablero[3][2]);
        assertEquals(Nivel.PUNTERO, n.tablero[1][2]);
    }

    @Test
    public void laTecla0AbreElMenuDeJuego() throws Exception {
        BelveRa belvera = Emulador.arrancar(true);
        Nivel n = Emulador.jugar(belvera);
        Emulador.accion(belvera, Canvas.RIGHT);
        // Continue
        Emulador.tecla(belvera, Canvas.KEY_NUM0);
        assertTrue(n.bVerPopup);
        // Popup type 0 is the game menu, with Continue at 0, Restart Level at 1, Change Level at 2
        // and Main Menu at 3.
        assertEquals(0, n.tipoPopup);
        Emulador.accion(belvera, Canvas.UP);
        Emulador.accion(belvera, Canvas.FIRE);
        assertFalse(n.bVerPopup);
        // The popup took UP and FIRE, so the player did not move and the count stays 1.
        assertEquals(1, n.movTotal);
        // Restart Level
        Emulador.tecla(belvera, Canvas.KEY_NUM0);
        Emulador.accion(belvera, Canvas.DOWN);
        Emulador.accion(belvera, Canvas.FIRE);
        // Restart builds a new Nivel, so later steps must read belvera.nivel, not n.
        assertNotSame(n, belvera.nivel);
        Emulador.esperar(belvera, belvera.nivel);
        assertEquals(0, belvera.nivel.movTotal);
        // Change Level
        Emulador.tecla(belvera, Canvas.KEY_NUM0);
        Emulador.accion(belvera, Canvas.DOWN);
        Emulador.accion(belvera, Canvas.DOWN);
        Emulador.accion(belvera, Canvas.FIRE);
        Emulador.esperar(belvera, belvera.elegirNivel);
        // Main Menu
        Emulador.accion(belvera, Canvas.FIRE);
        // FIRE on L:n in the selector returns to the level screen before Main Menu is tried.
        Emulador.esperar(belvera, belvera.nivel);
        Emulador.tecla(belvera, Canvas.KEY_NUM0);
        for (int i = 0; i < 4; i++) {
            Emulador.accion(belvera, Canvas.DOWN);
        }
        // Four DOWN presses stop at the last option, 3.
        assertEquals(3, belvera.nivel.indice);
        Emulador.accion(belvera, Canvas.FIRE);
        Emulador.esperar(belvera, belvera.menu);
    }

    @Test
    public void lasTeclasDeInformacionMuestranSuPopup() throws Exception {
        BelveRa belvera = Emulador.arrancar(true);
        Nivel n = Emulador.jugar(belvera);
        int[] teclas = {Canvas.KEY_NUM1, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_STAR};
        // These are the expected popup types for each key, in the same order, so keys 1, 7, 9 and
        // * give 1, 7, 9 and 12.
        int[] popups = {1, 7, 9, 12};
        for (int k = 0; k < teclas.length; k++) {
            Emulador.tecla(belvera, teclas[k]);
            assertTrue(n.bVerPopup);
            assertEquals(popups[k], n.tipoPopup);
            assertTrue(n.popup_i.getWidth() > 1);
            // Cualquier tecla lo cierra sin mover al jugador
            Emulador.accion(belvera, Canvas.RIGHT);
            assertFalse(n.bVerPopup);
            // movTotal staying 0 shows that the RIGHT which closed the popup was not also played
            // as a move.
            assertEquals(0, n.movTotal);
        }
        // On a clean start, level 1 has no record yet.
        assertEquals(Nivel.NO_RECORD, n.movRecord);

        Emulador.tecla(belvera, Canvas.KEY_NUM3);
        // The marcador is shown at the start, so the first 3 hides it and the second shows it
        // again.
        assertFalse(n.bVerMarcador);
        Emulador.tecla(belvera, Canvas.KEY_NUM3);
        assertTrue(n.bVerMarcador);
    }

    @Test
    public void laTeclaAlmohadillaPreguntaAntesDeSalir() throws Exception {
        BelveRa belvera = Emulador.arrancar(true);
        Nivel n = Emulador.jugar(belvera);
        Emulador.tecla(belvera, Canvas.KEY_POUND);
        // # opens popup type 13, whose option 0 only closes it.
        assertEquals(13, n.tipoPopup);
        Emulador.accion(belvera, Canvas.FIRE);
        assertFalse(n.bVerPopup);

        Emulador.tecla(belvera, Canvas.KEY_POUND);
        Emulador.accion(belvera, Canvas.DOWN);
        Emulador.accion(belvera, Canvas.DOWN);
        // Two DOWN presses stop at index 1, so the prompt has no option past it.
        assertEquals(1, n.indice);
        Emulador.accion(belvera, Canvas.FIRE);
        // Option 1 ends the MIDlet, and the next start counting game 2 shows the state was stored
        // on the way out.
        assertNotSame(belvera, MIDletBridge.getCurrentMIDlet());
        assertEquals(2, Emulador.arrancar(false).numPartidas);
    }
}
