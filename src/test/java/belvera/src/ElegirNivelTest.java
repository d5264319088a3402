/*
 * Drives the level selector through the emulator and checks how its five buttons change
 * nivelActual and which level the level screen then holds. The buttons run from "<<" at index 0 to
 * ">>" at index 4. Each test starts from cleared record stores, so the current level begins at 1.
 */
package belvera.src;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * El selector de niveles: << < L:n > >>
 */
public class ElegirNivelTest {

    @Test
    public void losBotonesCambianElNivelYElTableroMostrado() throws Exception {
        BelveRa belvera = Emulador.arrancar(true);
        Emulador.accion(belvera, Canvas.FIRE);
        Emulador.esperar(belvera, ElegirNivel.class);
        // The cursor opens on the middle button, L:n.
        assertEquals(2, belvera.elegirNivel.indice);

        Emulador.accion(belvera, Canvas.RIGHT);
        Emulador.accion(belvera, Canvas.FIRE);
        // ">" at index 3 adds one, so 1 becomes 2.
        assertEquals(2, belvera.nivelActual);
        Emulador.accion(belvera, Canvas.RIGHT);
        Emulador.accion(belvera, Canvas.RIGHT);
        assertEquals(4, belvera.elegirNivel.indice);
        Emulador.accion(belvera, Canvas.FIRE);
        // ">>" adds ten, so 2 becomes 12.
        assertEquals(12, belvera.nivelActual);
        for (int i = 0; i < 5; i++) {
            Emulador.accion(belvera, Canvas.LEFT);
        }
        // Four presses already reach index 0; the fifth shows the cursor stops there instead of
        // wrapping.
        assertEquals(0, belvera.elegirNivel.indice);
        Emulador.accion(belvera, Canvas.FIRE);
        // "<<" takes away ten, so 12 becomes 2.
        assertEquals(2, belvera.nivelActual);
        Emulador.accion(belvera, Canvas.RIGHT);
        Emulador.accion(belvera, Canvas.FIRE);
        assertEquals(1, belvera.nivelActual);
        // El tablero, nombre, cajas y tamaño que se pintan son los del nivel elegido
        assertEquals(1, belvera.nivel.nivel);
        assertEquals("Patio I", belvera.nivel.nombre);
        assertEquals(Nivel.NO_RECORD, belvera.nivel.movRecord);
    }

    @Test
    public void elNivelNoSaleDe1a100() throws Exception {
        BelveRa belvera = Emulador.arrancar(true);
        Emulador.accion(belvera, Canvas.FIRE);
        Emulador.esperar(belvera, ElegirNivel.class);
        Emulador.accion(belvera, Canvas.LEFT);
        Emulador.accion(belvera, Canvas.FIRE);
        Emulador.accion(belvera, Canvas.LEFT);
        Emulador.accion(belvera, Canvas.FIRE);
        // From level 1, neither "<" nor "<<" takes the level below 1.
        assertEquals(1, belvera.nivelActual);

        for (int i = 0; i < 4; i++) {
            Emulador.accion(belvera, Canvas.RIGHT);
        }
        for (int i = 0; i < 10; i++) {
            Emulador.accion(belvera, Canvas.FIRE);
        }
        // Steps of ten from 1 go 11, 21 and so on to 91 in nine presses. The tenth would reach
        // 101, so the level stays at 91 rather than being cut to 100.
        assertEquals(91, belvera.nivelActual);
        Emulador.accion(belvera, Canvas.LEFT);
        for (int i = 0; i < 10; i++) {
            Emulador.accion(belvera, Canvas.FIRE);
        }
        // One step at a time, nine presses reach 100 and the last press leaves it there.
        assertEquals(100, belvera.nivelActual);
        assertEquals(100, belvera.nivel.nivel);
    }
}
