/*
 * Completes level 1 with the shortest key sequence from Emulador.solucion, enters a name on the
 * name screen and checks the record arrays, the level screen's fields and the entry in the
 * "Records" RecordStore. A second run quits with # and starts again without clearing. It then
 * replays the same solution to check that an equal number of moves does not replace the record.
 */
package belvera.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Completar un nivel, guardar el record y leerlo en el siguiente arranque
 */
public class RecordTest {

    @Test
    public void completarElNivelGuardaElRecordConSuNombre() throws Exception {
        BelveRa belvera = Emulador.arrancar(true);
        int movimientos = completarConRecord(belvera, "Ana");
        // Every key in the solution moves the player, so the key count equals the move count
        // stored as the record.
        assertEquals(movimientos, belvera.recordsNumMov[1]);
        assertEquals(1, belvera.nivelesCompletados);
        assertEquals(movimientos, belvera.nivel.movRecord);
        assertEquals("Ana", belvera.nivel.nombreRecord);
        // En "Records": nivel, movimientos, nombre y fecha
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                belvera.tablaRecords.getRecord(belvera.recordsRegistroID[1])));
        // The reads must follow the stored order, and the entry is fetched by the id kept for
        // level 1.
        assertEquals(1, dis.readInt());
        assertEquals(movimientos, dis.readInt());
        assertEquals("Ana", dis.readUTF());
        // The stored time must fall within the last minute.
        assertTrue(System.currentTimeMillis() - dis.readLong() < 60000);
    }

    @Test
    public void losRecordsSeLeenAlArrancarYSoloMejoranConMenosMovimientos() throws Exception {
        BelveRa antes = Emulador.arrancar(true);
        int movimientos = completarConRecord(antes, "Ana");
        // Sale con # y Quit, que guarda el estado
        Emulador.accion(antes, Canvas.FIRE);
        // FIRE on L:n in the selector reopens the level, where # and option 1 quit and store the
        // state.
        Emulador.esperar(antes, antes.nivel);
        Emulador.tecla(antes, Canvas.KEY_POUND);
        Emulador.accion(antes, Canvas.DOWN);
        Emulador.accion(antes, Canvas.FIRE);
        BelveRa belvera = Emulador.arrancar(false);
        assertEquals(movimientos, belvera.recordsNumMov[1]);
        assertEquals("Ana", belvera.recordsNombre[1]);
        assertEquals(1, belvera.nivelesCompletados);

        Nivel n = Emulador.jugar(belvera);
        assertEquals(movimientos, n.movRecord);
        // Key 7 opens popup 7, and pressing it again closes it before the replay.
        Emulador.tecla(belvera, Canvas.KEY_NUM7);
        assertEquals(7, n.tipoPopup);
        Emulador.tecla(belvera, Canvas.KEY_NUM7);
        // Los mismos movimientos no son un record nuevo: se vuelve al selector
        jugarSolucion(belvera, n);
        // Popup 20 instead of 21 means no new record was set.
        assertEquals(20, n.tipoPopup);
        Emulador.accion(belvera, Canvas.FIRE);
        Emulador.esperar(belvera, belvera.elegirNivel);
        assertEquals(movimientos, belvera.recordsNumMov[1]);
    }

    // Completa el nivel actual con las teclas más cortas y guarda el record con el nombre dado
    static int completarConRecord(BelveRa belvera, String nombre) throws Exception {
        Nivel n = Emulador.jugar(belvera);
        int movimientos = jugarSolucion(belvera, n);
        assertTrue(n.bVerPopup);
        assertEquals(21, n.tipoPopup);
        Emulador.accion(belvera, Canvas.FIRE);
        // FIRE on popup 21 opens the name screen, prefilled with "Anonymous".
        Emulador.esperar(belvera, belvera.nombreRecord);
        assertEquals("Anonymous", belvera.nombreRecord.getString());
        belvera.nombreRecord.setString(nombre);
        // Sends cmdAceptar to the name screen through the emulator's display access, as pressing
        // that command on the phone would.
        MIDletBridge.getMIDletAccess(belvera).getDisplayAccess().commandAction(BelveRa.cmdAceptar, belvera.nombreRecord);
        Emulador.esperar(belvera, ElegirNivel.class);
        return movimientos;
    }

    static int jugarSolucion(BelveRa belvera, Nivel n) throws Exception {
        // Solves a fresh Nivel for the same level, because solucion rewrites the board of the
        // Nivel it searches, and n is the one on screen.
        int[] teclas = Emulador.solucion(new Nivel(belvera, n.nivel));
        for (int i = 0; i < teclas.length; i++) {
            Emulador.accion(belvera, teclas[i]);
        }
        // The number of keys pressed, which is also the number of moves made.
        return teclas.length;
    }
}
