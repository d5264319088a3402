package belvera.src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Las reglas de Nivel.mover y Nivel.moverDeshacer sobre tableros de prueba
 */
public class ReglasTest {

    @Test
    public void moverRespetaMurosCajasYAlmacenes() throws Exception {
        // Cada caso: una fila, lo que queda tras mover a la derecha y el código devuelto
        String[][] casos = {
            {"1301", "1031"},       // paso a un espacio
            {"1311", "1311"},       // un muro para al jugador
            {"13411", "13411"},     // caja contra un muro
            {"134401", "134401"},   // caja contra otra caja
            {"134201", "103601"},   // caja a un almacén
            {"136001", "105401"},   // caja fuera de un almacén; el jugador queda en él
        };
        int[] codigos = {Nivel.DERECHA, Nivel.QUIETO, Nivel.QUIETO, Nivel.QUIETO, Nivel.DERECHA_CAJA, Nivel.DERECHA_CAJA};
        Nivel n = new Nivel(Emulador.arrancar(true), 1);
        n.alto = 1;
        for (int k = 0; k < casos.length; k++) {
            n.ancho = casos[k][0].length();
            Emulador.poner(n, casos[k][0]);
            assertEquals(casos[k][0], codigos[k], n.mover(Nivel.PUNTERO, 0, 1, 0, 2));
            assertEquals(casos[k][0], casos[k][1], Emulador.estado(n));
        }
    }

    @Test
    public void deshacerDevuelveElTableroEnLasCuatroDirecciones() throws Exception {
        // El jugador en el centro, con una caja a cada lado y sitio detrás de ellas
        String conCajas = "1111111" + "1000001" + "1004001" + "1043401" + "1004001" + "1000001" + "1111111";
        String[] tableros = {conCajas.replace('4', '0'), conCajas};
        // Por orden de código: ARRIBA, IZQUIERDA, ABAJO, DERECHA
        int[] di = {-1, 0, 1, 0};
        int[] dj = {0, -1, 0, 1};
        Nivel n = new Nivel(Emulador.arrancar(true), 1);
        n.alto = 7;
        n.ancho = 7;
        for (int t = 0; t < tableros.length; t++) {
            for (int d = 0; d < 4; d++) {
                Emulador.poner(n, tableros[t]);
                int m = n.mover(Nivel.PUNTERO, 3, 3, 3 + di[d], 3 + dj[d]);
                assertEquals(d + 4 * t, m);
                n.moverDeshacer(m);
                assertEquals("código " + m, tableros[t], Emulador.estado(n));
                assertEquals(3, n.puntero_i);
                assertEquals(3, n.puntero_j);
            }
        }
    }
}
