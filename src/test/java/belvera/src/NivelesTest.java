/*
 * Loads every level file both as text and through new Nivel, and checks the file format and that
 * the parsed board matches the text. It also checks the counts of player, box and ALMACEN cells, a
 * slow rise in box count from level to level, that no board repeats, and that Emulador.solucion
 * finds a non-empty solution. Each failure message names the level file.
 */
package belvera.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Los 100 ficheros de nivel, cargados por Nivel como lo hace el selector
 */
public class NivelesTest {

    @Test
    public void cadaNivelSeCargaBienYSePuedeCompletar() throws Exception {
        BelveRa belvera = Emulador.arrancar(true);
        Set<String> tableros = new HashSet<String>();
        int cajasAntes = 1;
        for (int k = 1; k <= BelveRa.NUMERO_NIVELES; k++) {
            String texto = leer("/levels/level." + k);
            // The -1 limit keeps the trailing empty string, so a file ending in a newline splits
            // into the header, the board rows and one final "".
            String[] filas = texto.split("\n", -1);
            assertFalse("level." + k, texto.indexOf('\r') >= 0);
            // The header ends with a fixed author suffix, and its '|' falls within the first 13
            // characters.
            assertTrue("level." + k, filas[0].endsWith("|J. Doe") && filas[0].indexOf('|') <= 12);
            assertEquals("level." + k + " acaba en \\n", "", filas[filas.length - 1]);

            Nivel n = new Nivel(belvera, k);
            // The header and the final "" are not rows, so a header plus five rows gives seven
            // pieces and alto 5.
            assertEquals(filas.length - 2, n.alto);
            assertTrue("level." + k, n.ancho <= 20 && n.alto <= 16);
            // El ancho es el de la fila más larga, aunque la última sea más corta (level.15)
            int ancho = 0;
            for (int i = 1; i < filas.length - 1; i++) {
                ancho = Math.max(ancho, filas[i].length());
            }
            assertEquals("level." + k, ancho, n.ancho);
            // Indexed by cell code, so a code above 7 would throw here.
            int[] celdas = new int[8];
            for (int i = 0; i < n.alto; i++) {
                for (int j = 0; j < n.ancho; j++) {
                    celdas[n.tablero[i][j]]++;
                }
            }
            // blanquearNivel no borra nada que se juegue: todo queda entre muros
            assertEquals("level." + k, 1, celdas[Nivel.PUNTERO] + celdas[Nivel.PUNTERO_ALMACEN]);
            assertEquals("level." + k, n.numAlmacenes, celdas[Nivel.CAJA] + celdas[Nivel.CAJA_ALMACEN]);
            assertEquals("level." + k, n.numAlmacenes, celdas[Nivel.ALMACEN] + celdas[Nivel.PUNTERO_ALMACEN] + celdas[Nivel.CAJA_ALMACEN]);
            // With cajasAntes starting at 1, level 1 may have one or two boxes, and each later
            // level has the same number as the one before or one more.
            assertTrue("level." + k + " sube poco a poco", n.numAlmacenes >= cajasAntes && n.numAlmacenes <= cajasAntes + 1);
            cajasAntes = n.numAlmacenes;
            // The board text from the header's line break on must be new, since Set.add returns
            // false on a repeat.
            assertTrue("level." + k + " repetido", tableros.add(texto.substring(filas[0].length())));

            // solucion overwrites n's board as it searches, so n is not read after this point.
            int[] teclas = Emulador.solucion(n);
            assertNotNull("level." + k + " no se puede completar", teclas);
            // An empty solution would mean the level starts already complete.
            assertTrue("level." + k + " ya está completo", teclas.length > 0);
        }
    }

    static String leer(String recurso) throws Exception {
        InputStream in = NivelesTest.class.getResourceAsStream(recurso);
        assertNotNull(recurso, in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // read returns -1 at the end of the stream, and the bytes are decoded as UTF-8 only once
        // all are read.
        for (int t = in.read(); t != -1; t = in.read()) {
            out.write(t);
        }
        return out.toString("UTF-8");
    }
}
