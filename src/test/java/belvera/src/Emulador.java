package belvera.src;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Arranca BelveRa en MicroEmulator sin ventana, dentro de esta JVM, y lo maneja con las teclas
 * del dispositivo.
 */
class Emulador {

    // Las RecordStore van a ficheros bajo target/home, así duran de un arranque al siguiente
    static final File HOME = new File("target/home").getAbsoluteFile();

    static {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getPath());
    }

    /**
     * Arranca el MIDlet como lo hace el teléfono y espera al menú principal
     * @param limpio  Si es true borra antes las RecordStore (primera vez que se juega)
     */
    static BelveRa arrancar(boolean limpio) throws InterruptedException {
        // Termina el juego que siga en marcha, sin pasar por destroyApp: no guarda nada
        Object anterior = MIDletBridge.getCurrentMIDlet();
        if (anterior instanceof BelveRa) {
            ((BelveRa) anterior).notifyDestroyed();
        }
        File[] tablas = new File(HOME, ".microemulator/suite-null").listFiles();
        for (int i = 0; limpio && tablas != null && i < tablas.length; i++) {
            tablas[i].delete();
        }
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "belvera.src.BelveRa"});
        for (int i = 0; i < 400 && MIDletBridge.getCurrentMIDlet() == anterior; i++) {
            Thread.sleep(10);
        }
        BelveRa belvera = (BelveRa) MIDletBridge.getCurrentMIDlet();
        esperar(belvera, Menu.class);
        return belvera;
    }

    // Espera a que el display muestre esa pantalla, o una de esa clase
    static void esperar(BelveRa belvera, Object pantalla) throws InterruptedException {
        for (int i = 0; i < 400 && !muestra(belvera, pantalla); i++) {
            Thread.sleep(10);
        }
        assertTrue("Se esperaba " + pantalla, muestra(belvera, pantalla));
    }

    static boolean muestra(BelveRa belvera, Object pantalla) {
        Object actual = belvera.display == null ? null : belvera.display.getCurrent();
        return actual == pantalla || pantalla instanceof Class && ((Class) pantalla).isInstance(actual);
    }

    // Pulsa una tecla en la pantalla actual, como el teléfono, y espera a que se atienda
    static void tecla(BelveRa belvera, int codigo) throws InterruptedException {
        MIDletBridge.getMIDletAccess(belvera).getDisplayAccess().keyPressed(codigo);
        final Object hecho = new Object();
        synchronized (hecho) {
            belvera.display.callSerially(new Runnable() {
                public void run() {
                    synchronized (hecho) {
                        hecho.notify();
                    }
                }
            });
            hecho.wait(2000);
        }
    }

    // Pulsa la tecla que da la acción de juego indicada (UP, DOWN, LEFT, RIGHT, FIRE)
    static void accion(BelveRa belvera, int accion) throws InterruptedException {
        tecla(belvera, ((Canvas) belvera.display.getCurrent()).getKeyCode(accion));
    }

    // Del menú principal, por Play y L:n, a la pantalla del nivel actual
    static Nivel jugar(BelveRa belvera) throws InterruptedException {
        accion(belvera, Canvas.FIRE);
        esperar(belvera, belvera.elegirNivel);
        accion(belvera, Canvas.FIRE);
        esperar(belvera, belvera.nivel);
        return belvera.nivel;
    }

    /**
     * Busca en anchura, con los movimientos que permite Nivel.mover, las teclas más cortas que
     * completan el nivel; null si no se puede completar
     */
    static int[] solucion(Nivel n) {
        int[] teclas = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
        int[] di = {-1, 1, 0, 0};
        int[] dj = {0, 0, -1, 1};
        // Cada estado apunta al anterior, precedido de la tecla que llevó de uno a otro
        Map<String, String> anterior = new HashMap<String, String>();
        LinkedList<String> cola = new LinkedList<String>();
        String inicio = estado(n);
        anterior.put(inicio, "");
        cola.add(inicio);
        while (!cola.isEmpty()) {
            String e = cola.removeFirst();
            if (e.length() - e.replace("6", "").length() == n.numAlmacenes) {
                int[] camino = new int[0];
                for (String a = anterior.get(e); a.length() > 0; a = anterior.get(a.substring(1))) {
                    int[] mas = new int[camino.length + 1];
                    mas[0] = teclas[a.charAt(0) - '0'];
                    System.arraycopy(camino, 0, mas, 1, camino.length);
                    camino = mas;
                }
                return camino;
            }
            for (int d = 0; d < 4; d++) {
                poner(n, e);
                if (n.mover(Nivel.PUNTERO, n.puntero_i, n.puntero_j, n.puntero_i + di[d], n.puntero_j + dj[d]) != Nivel.QUIETO) {
                    String s = estado(n);
                    if (!anterior.containsKey(s)) {
                        anterior.put(s, d + e);
                        cola.add(s);
                    }
                }
            }
        }
        return null;
    }

    // El tablero como texto, una cifra por celda; falla si algo salió de las celdas 0 a 7
    static String estado(Nivel n) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < n.alto; i++) {
            for (int j = 0; j < n.ancho; j++) {
                assertTrue("Fuera del tablero en " + i + "," + j, n.tablero[i][j] <= 7);
                b.append(n.tablero[i][j]);
            }
        }
        return b.toString();
    }

    // Vuelve a poner en el nivel un tablero guardado con estado()
    static void poner(Nivel n, String e) {
        for (int k = 0; k < e.length(); k++) {
            int c = e.charAt(k) - '0';
            n.tablero[k / n.ancho][k % n.ancho] = c;
            if (c == Nivel.PUNTERO || c == Nivel.PUNTERO_ALMACEN) {
                n.puntero_i = k / n.ancho;
                n.puntero_j = k % n.ancho;
            }
        }
    }
}
