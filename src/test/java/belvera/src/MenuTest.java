/*
 * Starts the game in the emulator and checks the first start, the main menu's cursor and popups,
 * and that leaving by Exit stores state that the next start reads back. arrancar(true) clears
 * stored data first. arrancar(false) keeps it, so the second start sees what the first one saved.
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
 * El arranque y el menú principal: Play / Stats / About / Exit
 */
public class MenuTest {

    @Test
    public void elPrimerArranqueCargaLosRecordsYMuestraElMenu() throws Exception {
        BelveRa belvera = Emulador.arrancar(true);
        // Sin estado ni records guardados: primera partida, nivel 1
        assertEquals(1, belvera.numPartidas);
        assertEquals(1, belvera.nivelActual);
        assertEquals(0, belvera.nivelesCompletados);
        // Both record arrays have one slot more than the level count, so level k is read at index
        // k, as RecordTest does with index 1.
        assertEquals(BelveRa.NUMERO_NIVELES + 1, belvera.recordsNumMov.length);
        assertEquals(BelveRa.NUMERO_NIVELES + 1, belvera.recordsNombre.length);
        // Fondo de letras con el nivel actual en colores pálidos
        assertTrue(tiene(belvera.menu.fondo, BelveRa.COLOR_MURO_PALIDO));
        assertTrue(tiene(belvera.menu.fondo, BelveRa.COLOR_CAJA_PALIDO));

        Emulador.accion(belvera, Canvas.UP);
        // UP on the first item leaves the cursor at 0, with no wrap-around.
        assertEquals(0, belvera.menu.indice);
        for (int i = 0; i < 4; i++) {
            Emulador.accion(belvera, Canvas.DOWN);
        }
        // Four DOWN presses from 0 stop at 3, the last of the four items.
        assertEquals(3, belvera.menu.indice);
        Emulador.accion(belvera, Canvas.UP);
        assertEquals(2, belvera.menu.indice);
    }

    @Test
    public void statsYAboutAbrenUnPopupQueCualquierTeclaCierra() throws Exception {
        BelveRa belvera = Emulador.arrancar(true);
        Emulador.accion(belvera, Canvas.DOWN);
        Emulador.accion(belvera, Canvas.FIRE);
        assertTrue(belvera.menu.bVerPopup);
        // Stats, at index 1, opens popup type 1, while About, at index 2, opens type 0.
        assertEquals(1, belvera.menu.tipoPopup);
        Emulador.tecla(belvera, Canvas.KEY_NUM7);
        assertFalse(belvera.menu.bVerPopup);

        Emulador.accion(belvera, Canvas.DOWN);
        Emulador.accion(belvera, Canvas.FIRE);
        assertTrue(belvera.menu.bVerPopup);
        assertEquals(0, belvera.menu.tipoPopup);
        Emulador.accion(belvera, Canvas.UP);
        assertFalse(belvera.menu.bVerPopup);
        // The UP that closed the popup did not also move the cursor, which stays on About at 2.
        assertEquals(2, belvera.menu.indice);
    }

    @Test
    public void exitGuardaElEstadoYElSiguienteArranqueLoRecupera() throws Exception {
        BelveRa belvera = Emulador.arrancar(true);
        // Set directly, skipping the selector, so the test can see this value survive a restart.
        belvera.nivelActual = 42;
        for (int i = 0; i < 3; i++) {
            Emulador.accion(belvera, Canvas.DOWN);
        }
        Emulador.accion(belvera, Canvas.FIRE);
        // Exit ends the MIDlet, so the emulator's current MIDlet is no longer this one.
        assertNotSame(belvera, MIDletBridge.getCurrentMIDlet());

        BelveRa otra = Emulador.arrancar(false);
        assertEquals(42, otra.nivelActual);
        // The second start counts as game 2 and builds the level screen for the restored level 42.
        assertEquals(2, otra.numPartidas);
        assertTrue(otra.ultimaPartida > 0);
        assertEquals(42, otra.nivel.nivel);
    }

    // Si la imagen tiene algún punto del color dado
    static boolean tiene(Image imagen, int color) {
        // getRGB writes one ARGB int per pixel, row by row, using the image width as scan length.
        int[] puntos = new int[imagen.getWidth() * imagen.getHeight()];
        imagen.getRGB(puntos, 0, imagen.getWidth(), 0, 0, imagen.getWidth(), imagen.getHeight());
        for (int i = 0; i < puntos.length; i++) {
            // Masking off the alpha byte compares only the RGB part, so a pixel 0xFF123456 matches
            // color 0x123456.
            if ((puntos[i] & 0xFFFFFF) == color) {
                return true;
            }
        }
        return false;
    }
}
