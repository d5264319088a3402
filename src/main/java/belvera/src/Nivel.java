/*
 * Runs one level of a box-pushing puzzle on a canvas. The constructor reads the level resource
 * into tablero, marks the cells outside the walls, sizes and centres the cells, and copies any
 * stored record from the game object. keyPressed turns keys into mover calls. mover rewrites cell
 * codes and returns a direction code, which is kept in movHistorial so moverDeshacer can undo it.
 * paint redraws the grid, clipped to the rectangle last stored in the clip fields, and recounts
 * the boxes on storage cells. keyPressed reads that count after a forced repaint to detect
 * completion; popUp builds the menu images and guardarRecord stores a finished level's moves.
 */
package belvera.src;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Implementa el tablero de juego
 */
class Nivel extends Canvas {
    /**
     * Shared game object that supplies the canvas size, fonts, colours, the display, the record
     * arrays and record store, and the other screens this class switches to.
     */
    public BelveRa belvera;

    // Numero para los records que indica que no hay record
    public static final int NO_RECORD           = 9999999;

    //----------------------------------------
    // Sentidos de los movimientos
    //----------------------------------------
    public static final int QUIETO              = -1; // No se mueve

    /**
     * Direction codes are the values mover returns: its formula gives 1 for a step left, 3 for
     * right, 0 for up and 2 for down.
     */
    public static final int IZQUIERDA           = 1;
    public static final int DERECHA             = 3;
    public static final int ARRIBA              = 0;
    public static final int ABAJO               = 2;

    /**
     * The same directions with 4 added, returned when the step also pushed a box; moverDeshacer
     * uses them to pull the box back.
     */
    public static final int IZQUIERDA_CAJA      = 5;
    public static final int DERECHA_CAJA        = 7;
    public static final int ARRIBA_CAJA         = 4;
    public static final int ABAJO_CAJA          = 6;

    //----------------------------------------
    // Tipos de Celdas
    //----------------------------------------
    public static final int ESPACIO             = 0;
    /**
     * Cell codes add up: a storage cell (2) plus the player (3) gives 5, and a storage cell plus a
     * box (4) gives 6. mover adds or subtracts PUNTERO or CAJA to move a piece while keeping the
     * storage underneath. blanquearNivel also uses 7 for cells outside the walls.
     */
    public static final int MURO                = 1;
    public static final int ALMACEN             = 2;
    public static final int PUNTERO             = 3;
    public static final int PUNTERO_ALMACEN     = 5;
    public static final int CAJA                = 4;
    public static final int CAJA_ALMACEN        = 6;

    //----------------------------------------
    // Replicacion de los 7 piezas para el tablero
    //----------------------------------------
    public Image[] bloques;

        /**
         * Image built by popUp on each paint while a popup is visible, and drawn at the clip
         * origin.
         */
        public Image popup_i;

    // Coordenadas desde donde se empieza a pintar
    public int x0 = 0;
    public int y0 = 0;
    
    // Parametros del clipping
    public int clip_x = 0;
    public int clip_y = 0;
    public int clip_ancho = 1;
    public int clip_alto = 1;

    //----------------------------------------
    // Datos para el control de los popups:
    //  * tipoPopup es el texto que se pinta en el mensaje
    //  Valores: 0 Menu / 1 Ayuda / 7 Estadisticas / *9 Motrar nivel / #13 Salir - 12 Acerca de
    //  20 Nivel completado / 21 Nivel completado con record
    //----------------------------------------
    public int tipoPopup = 0;

    // Controla si ya se cargaron las imagenes en el tablero
    public boolean bImgCargadas = false;

    // Si tiene que borrar la pantalla en el proximo paint()
    public boolean bBorrarPantalla = true;
    
    // Si tiene que pintar todo en la pantalla en el proximo paint()
    public boolean bPintarPantalla = false;
    
    // Si debe pintar la pantalla en trozos
    public boolean bHacerClipping = false;
    
    // Para ver el marcador
    public boolean bVerMarcador = true;
    
    // Si mostrar el mensaje en la siguiente vuelta
    public boolean bVerPopup = false;

    //----------------------------------------
    // Datos del nivel
    //----------------------------------------
    public int nivel = 1;              // Numero de nivel
    /**
     * Both strings come from the first line of the level file: the name ends at '|' and the author
     * at the newline.
     */
    public String nombre = "";         // Nombre nivel
    public String autor = "";          // Autor del nivel

    //----------------------------------------
    // Dimensiones del tablero
    //----------------------------------------
    public int ancho = 0;
    /**
     * Number of rows counted by cargarNivel; ancho above is the length of the longest row.
     */
    public int alto = 0;
    /**
     * Cell side in pixels, recomputed from the canvas and board sizes and clamped to 4..20; it
     * also selects which image files cargarImagenes loads.
     */
    public int ladoCelda = 4;

    // Almacena los datos del tablero
    public int tablero[][];

        //----------------------------------------
        // Record del nivel
        //----------------------------------------
    
        // Almaceno los datos de los movimientos dados
        public int[] movHistorial;

        // Cuantos movimientos se hacen
        public int movTotal;
        
        // Numero de movimientos del record
        public int movRecord;
        
        // Autor del record
        public String nombreRecord = "";

        // Fecha del record
        public long timestampRecord = 0;


    //----------------------------------------
    // Control del tablero de juego
    //----------------------------------------
    // Cantidad de almacenes
    public int numAlmacenes = 0;
    // Cuantas cajas se han colocado en los almacenes
    public int numCajasColocadas = 0;

    // Mantenemos la posicion actual del puntero
    public int puntero_i;
    /**
     * Together with puntero_i, the player's row and column: cargarNivel sets them and mover keeps
     * them current, and every move and undo starts from here.
     */
    public int puntero_j;

    // Para calcular el tiempo del nivel
    public long tiempoInicio = 0;

    /**
     * Highlighted row in the game menu (0..3) and in the quit popup (0..1); keyPressed changes it
     * and popUp paints that row red.
     */
    public int indice = 0;

    /**
     * Constructor del nivel
     * @param j  Puntero al juego
     * @param n  Nivel a visualizar
     */
    public Nivel(BelveRa j, int n){
        this.belvera = j;
        this.nivel = n;
        this.movTotal = 0;
        // NO_RECORD is larger than any realistic move count, so the first completion counts as a
        // record.
        this.movRecord = NO_RECORD;
        // History starts with 200 slots and keyPressed grows it by 100 when full. Slot 0 stays
        // unused because movTotal is incremented before each store.
        this.movHistorial = new int[200];

        this.tiempoInicio = System.currentTimeMillis();

        // Loading must come first because it sets ancho, alto, the player position and
        // numAlmacenes, which the following steps use. blanquearNivel needs the walls already in
        // the grid.
        this.cargarNivel();
        this.blanquearNivel();

        // Cell side is the smaller of the width and height quotients, then clamped. Example: a
        // 176x208 canvas and a 10x8 board give 17 and 26, so 17 is used. Both divisions need ancho
        // and alto above zero.
        this.ladoCelda = this.belvera.CANVAS_ANCHO / this.ancho;
        if (this.ladoCelda > this.belvera.CANVAS_ALTO / this.alto) {
            this.ladoCelda = this.belvera.CANVAS_ALTO / this.alto;
        }
        if (this.ladoCelda < 4) {
            this.ladoCelda = 4;
        }
        if (this.ladoCelda > 20) {
            this.ladoCelda = 20;
        }

        // Centres the board; with the example above, (176-170)/2 = 3 and (208-136)/2 = 36.
        this.x0 = (this.belvera.CANVAS_ANCHO - this.ancho*this.ladoCelda)/2;
        this.y0 = (this.belvera.CANVAS_ALTO - this.alto*this.ladoCelda)/2;

        // A zero move count in the game's array means no record is stored. This test checks the
        // slot for belvera.nivelActual, while cargarRecord reads slot this.nivel.
        if (this.belvera.recordsNumMov[this.belvera.nivelActual] != 0) {
            this.cargarRecord();
        }
    }

    /**
     * Mueve el sprite de una celda a la siguiente
     * @param pieza    PUNTERO si se mueve el jugador, CAJA si se empuja una caja
     * @param i        Fila del sprite
     * @param j        Columna del sprite
     * @param inext    Fila de destino
     * @param jnext    Columna de destino
     * @return         Codigo del movimiento realizado o QUIETO si no se ha podido mover
     */
    public int mover (int pieza, int i, int j, int inext, int jnext) {
        int origen = this.tablero[i][j];
        int destino = this.tablero[inext][jnext];
        int distancia = 0;
        int caja = 0;

        // Unit step between source and target. A push repeats the step from the target, so the box
        // lands one cell further in the same direction.
        int ix = inext - i;
        int jx = jnext - j;

        // Walls stop the move. A box ahead can be pushed only by the player. The recursive call
        // with CAJA returns QUIETO when the next cell holds a wall or another box, so two boxes in
        // a row never move. The box is moved before the player, so the player then steps into the
        // cell the box just left.
        switch (destino) {
            case CAJA:
            case CAJA_ALMACEN:
                if (pieza == PUNTERO) {
                    if (this.mover(CAJA, inext, jnext, inext+ix, jnext+jx) == QUIETO) {
                        return QUIETO;
                    }
                    // Marks the step as a push so 4 is added to the returned code.
                    caja = 1;
                }
                else {
                    return QUIETO;
                }
                break;
            case ALMACEN:
            case ESPACIO:
                break;
            case MURO:
                return QUIETO;
        }

        // Subtracting the piece code from the source and adding it to the target keeps the storage
        // underneath. A player on storage (5) leaves 2 behind, and a player stepping onto storage
        // (2) makes 5.
        switch (origen) {
            case PUNTERO:
            case PUNTERO_ALMACEN:
                this.tablero[i][j] = this.tablero[i][j] - PUNTERO;
                this.tablero[inext][jnext] = this.tablero[inext][jnext] + PUNTERO;
                // Only player moves update the tracked position; box moves leave it as it is.
                this.puntero_i = inext;
                this.puntero_j = jnext;
                break;
            case CAJA:
            case CAJA_ALMACEN:
                this.tablero[i][j] = this.tablero[i][j] - CAJA;
                this.tablero[inext][jnext] = this.tablero[inext][jnext] + CAJA;
                break;
            case ALMACEN:
            case ESPACIO:
                break;
            case MURO:
                break;
        }

        // Direction code from the step: up (ix=-1) gives 1*0=0, down (ix=1) gives 1*2=2, left
        // (jx=-1) gives 1*1=1 and right (jx=1) gives 1*3=3. A push adds 4, so pushing right
        // returns 7 (DERECHA_CAJA).
        distancia = Math.abs(ix) * (1 + ix) +
                    Math.abs(jx) * (2 + jx) +
                    caja * 4; // Si se mueve 1 caja sumo 4

        // Devolvemos la distancia recorrida
        return distancia;
    }

    /**
     * Deshace el movimiento indicado
     * @param sentido   Codigo del movimiento guardado en el historial
     */
    public void moverDeshacer (int sentido) {
        // Each case moves the player one cell opposite to the stored direction. For push codes it
        // then pulls the box from two cells ahead of the player's new position into the cell just
        // ahead. Example for ARRIBA_CAJA with the player at row 5 and the box at row 4: the player
        // goes back to row 6, then the box moves from row 4 (6-2) to row 5 (6-1).
        switch (sentido) {
            case ARRIBA:
                this.mover(PUNTERO, this.puntero_i, this.puntero_j, this.puntero_i+1, this.puntero_j);
                break;
            case ABAJO:
                this.mover(PUNTERO, this.puntero_i, this.puntero_j, this.puntero_i-1, this.puntero_j);
                break;
            case DERECHA:
                this.mover(PUNTERO, this.puntero_i, this.puntero_j, this.puntero_i, this.puntero_j-1);
                break;
            case IZQUIERDA:
                this.mover(PUNTERO, this.puntero_i, this.puntero_j, this.puntero_i, this.puntero_j+1);
                break;
            case ARRIBA_CAJA:
                this.mover(PUNTERO, this.puntero_i, this.puntero_j, this.puntero_i+1, this.puntero_j);
                // Must come after the player's step, because it reads the updated puntero_i and
                // fills the cell the player just left.
                this.mover(CAJA, this.puntero_i-2, this.puntero_j, this.puntero_i-1, this.puntero_j);
                break;
            case ABAJO_CAJA:
                this.mover(PUNTERO, this.puntero_i, this.puntero_j, this.puntero_i-1, this.puntero_j);
                this.mover(CAJA, this.puntero_i+2, this.puntero_j, this.puntero_i+1, this.puntero_j);
                break;
            case DERECHA_CAJA:
                this.mover(PUNTERO, this.puntero_i, this.puntero_j, this.puntero_i, this.puntero_j-1);
                this.mover(CAJA, this.puntero_i, this.puntero_j+2, this.puntero_i, this.puntero_j+1);
                break;
            case IZQUIERDA_CAJA:
                this.mover(PUNTERO, this.puntero_i, this.puntero_j, this.puntero_i, this.puntero_j+1);
                this.mover(CAJA, this.puntero_i, this.puntero_j-2, this.puntero_i, this.puntero_j-1);
                break;
        }
    }

    /**
     * Guarda en el RcordStore si tenemos un record
     */
    public void guardarRecord () {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            try {
                // Serializamos los datos
                dos = new DataOutputStream(baos);

                // Record layout: level number, move count, record holder's name in modified UTF-8,
                // then the save time in milliseconds.
                dos.writeInt(this.nivel);
                dos.writeInt(this.movTotal);
                dos.writeUTF(this.nombreRecord);
                dos.writeLong(System.currentTimeMillis());

            }
            catch (IOException e) {
                System.out.println(e.toString() + " guardarRecord::ERROR::dos");
            }
            byte[] buffer = baos.toByteArray();
            try {
                // Overwrites the record whose ID is kept for this level. If setRecord throws, a
                // new record is added and its ID is kept for the next save; a failure in addRecord
                // is caught by the outer handler.
                this.belvera.tablaRecords.setRecord(
                        this.belvera.recordsRegistroID[this.nivel],
                        buffer,
                        0,
                        buffer.length);
            } catch (RecordStoreException rse) {
                // No estaba lo pongo :P
                    this.belvera.recordsRegistroID[this.nivel] = this.belvera.tablaRecords.addRecord(buffer, 0, buffer.length);
            }
            System.out.println("guardarRecord::OK");
        } catch (RecordStoreException e) {
            System.out.println(e.toString() + " guardarRecord::ERROR::baos");
        }
        // Rellemao el record del nivel
        this.movRecord = this.movTotal;
        this.belvera.recordsNumMov[this.nivel] = this.movTotal;
        this.belvera.recordsNombre[this.nivel] = this.nombreRecord;
        this.belvera.recordsTimestamp[this.nivel] = System.currentTimeMillis();
    }

    /**
     * Carga el record del nivel desde los datos del juego
     */
    public void cargarRecord () {
        // Copies this level's slot from the game's record arrays. A stored count of 0 means there
        // is no record and becomes NO_RECORD, so keyPressed treats any finish as a record.
        this.nombreRecord = this.belvera.recordsNombre[this.nivel];
        this.movRecord = this.belvera.recordsNumMov[this.nivel];
        if (this.movRecord == 0) {
            this.movRecord = NO_RECORD;
        }
        this.timestampRecord = this.belvera.recordsTimestamp[this.nivel];
    }

    /**
     * Obtiene los datos de las imagenes desde un fichero
     */
    private void cargarImagenes () {
        // Seven images, one per cell code 0..6, looked up in paint by the cell value.
        this.bloques = new Image[7];

        // Calculo el tamanyo de las celdas
        this.ladoCelda = this.belvera.CANVAS_ANCHO / this.ancho;
        if (this.ladoCelda > this.belvera.CANVAS_ALTO / this.alto) {
            this.ladoCelda = this.belvera.CANVAS_ALTO / this.alto;
        }
        if (this.ladoCelda < 4) {
            this.ladoCelda = 4;
        }
        if (this.ladoCelda > 20) {
            this.ladoCelda = 20;
        }
        // Files are named by cell side and code, so a 17-pixel side and code 4 give
        // /images/17-4.png. A missing file leaves that slot null and loading carries on.
        for (int i = 0; i <= 6; i++) {
            try {
                this.bloques[i] = Image.createImage("/images/" + this.ladoCelda + "-" + i + ".png" );
            }
            catch (IOException e) {
                System.out.println(e.toString() + " Fallo al carga /images/" + this.ladoCelda + "-" + i + ".png");
            }
        }
        this.bImgCargadas = true;
    }

    /**
     * Obtiene los datos del nivel
     */
    private boolean cargarNivel() {
        int i = 0;
        int j = 0;

        int t = 0;
        // The grid is fixed at 30x30. A file whose rows or columns exceed this makes a cell write
        // throw ArrayIndexOutOfBoundsException, which this method does not catch.
        int maxTableroAncho = 30;
        int maxTableroAlto = 30;

        this.tablero = new int[maxTableroAlto][maxTableroAncho];
        InputStream InStream = null;

        try {
            // Resource name is the level number appended to /levels/level., so level 3 reads
            // /levels/level.3.
            InStream = this.getClass().getResourceAsStream("/levels/level." + this.nivel);
            if (InStream == null) {
                System.out.println("Could not find the game board for level " + this.nivel);
                return false;
            }
        
            StringBuffer b = new StringBuffer();

            // Name runs up to the first '|' (124) and the author up to the first newline (10);
            // neither delimiter is kept. Bytes are cast to char one at a time, so only single-byte
            // characters come through unchanged.
            while ( (t = InStream.read()) != -1 && t != 124) {
                b.append((char)t);
            }
            this.nombre = b.toString();

            b = new StringBuffer();

            while ( (t = InStream.read()) != -1 && t != 10) {
                b.append((char)t);
            }
            this.autor = b.toString();
            System.out.println("Nivel " + this.nivel + " "  + this.nombre + " cargado");

            if (InStream != null) {
                // Each digit byte sets one cell and moves to the next column; '0' and space both
                // mean empty. Storage cells are counted in numAlmacenes for the completion test,
                // whether or not a player or box stands on them. Bytes not listed, such as a
                // carriage return, are skipped without using a column.
                while ((t = InStream.read()) != -1) {
                    switch (t) {
                        case 48: // 0
                        case 32: // espacio
                            this.tablero[i][j] = ESPACIO;
                            j++;
                            break;
                        case 49: // 1
                            this.tablero[i][j] = MURO;
                            j++;
                            break;
                        case 50:// 2
                            this.tablero[i][j] = ALMACEN;
                            this.numAlmacenes++;
                            j++;
                            break;
                        case 51:// 3
                            this.tablero[i][j] = PUNTERO;
                            this.puntero_i = i;
                            this.puntero_j = j;
                            j++;
                            break;
                        case 52:// 4
                            this.tablero[i][j] = CAJA;
                            j++;
                            break;
                        case 53:// 5
                            this.tablero[i][j] = PUNTERO_ALMACEN;
                            this.numAlmacenes++;
                            this.puntero_i = i;
                            this.puntero_j = j;
                            j++;
                            break;
                        case 54:// 6
                            this.tablero[i][j] = CAJA_ALMACEN;
                            this.numAlmacenes++;
                            j++;
                            break;
                        // A newline ends a row, and ancho keeps the longest row seen. A last row
                        // without a trailing newline is written to the grid but not counted in
                        // alto.
                        case 10: // Saltos de linea
                            if (j > this.ancho) {
                                this.ancho = j;
                            }
                            i++;
                            j = 0;
                    }
                }
                // alto equals the number of newlines read.
                this.alto = i;
                InStream.close();
            }
            else {
                System.out.println("Could not find the game board for level " + this.nivel);
                return false;
            }
        }
        catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Borra la pantalla a los lados para ahorrar cpu en el clippin
     */
    public void blanquearNivel () {
        // Borro a los lados del tablero para que el clipping vaya mas rapido
        for (int i = 0; i < this.alto; i++) {
            // From each end of a row, cells are set to 7 until the first wall, so floor outside
            // the outer wall is told apart from floor inside. A row without any wall ends up
            // entirely 7.
            for (int j = 0; j < this.ancho; j++) {
                if (this.tablero[i][j] == MURO) {
                    break;
                }
                this.tablero[i][j] = 7; // Un valor mas alla de los 6 definidos
            }
            // Second pass from the right edge; it also covers the empty columns of rows shorter
            // than ancho.
            for (int j = this.ancho-1; j >= 0; j--) {
                if (this.tablero[i][j] == MURO) {
                    break;
                }
                this.tablero[i][j] = 7; // Un valor mas alla de los 6 definidos
            }
        }
    }

    /**
     * Captura las entradas por teclado
     */
    protected void keyPressed (int keyCode) {
        // Game actions map keys to UP, DOWN, LEFT, RIGHT and FIRE; keys without an action fall to
        // the raw keyCode checks in the default branch.
        int accion = getGameAction(keyCode);

        //----------------------------------------
        // Controlo si esta abierto un popup
        //----------------------------------------
        // Menu Nivel completado
        if (this.bVerPopup && (this.tipoPopup >= 20)) {
            // Pasamos a elegir nivel o a pedir el nombre del record
            switch (this.tipoPopup) {
                // Any key on the completion popup leaves the level. Popup 20 goes to the level
                // chooser, and popup 21 shows the game's name-entry screen for the new record.
                case 20:
                    this.belvera.elegirNivel = new ElegirNivel(this.belvera);
                    this.belvera.display.setCurrent(this.belvera.elegirNivel);
                    break;
                case 21:
                    this.belvera.display.setCurrent(this.belvera.nombreRecord);
                    break;
            }
            return;
        }
        else if (this.bVerPopup && (this.tipoPopup == 13)) {
            // Salir del programa
            switch (accion) {
                // The quit popup has two rows, so indice stays within 0..1.
                case UP:
                    if (this.indice > 0) {
                        this.indice = this.indice - 1;
                    }
                    break;
                case DOWN:
                    if (this.indice < 1) {
                        this.indice = this.indice + 1;
                    }
                    break;
                case FIRE:
                    switch (this.indice) {
                        // Continue closes the popup and forces a full redraw to erase it.
                        case 0: // Continue
                            this.bVerPopup = false;
                            this.bPintarPantalla = true;
                            this.repaint();
                            this.serviceRepaints();
                            return;
                        case 1: // Salir
                        // Salimos del juego
                        this.belvera.destroyApp(false);
                        // destroyApp(false) runs first so the game can clean up, then
                        // notifyDestroyed tells the platform the MIDlet has ended.
                        this.belvera.notifyDestroyed();
                    }
                    break;
            }
            this.repaint();
            this.serviceRepaints();
            return;
        }
        // Menu de Juego
        else if (this.bVerPopup && (this.tipoPopup == 0)) {
            // The game menu has four rows, so indice stays within 0..3; FIRE acts on the
            // highlighted row.
            switch (accion) {
                case UP:
                    if (this.indice > 0) {
                        this.indice = this.indice - 1;
                    }
                    break;
                case DOWN:
                    if (this.indice < 3) {
                        this.indice = this.indice + 1;
                    }
                    break;
                case FIRE:
                    switch (this.indice) {
                        case 0: // Continue
                            this.bVerPopup = false;
                            this.bPintarPantalla = true;
                            break;
                        case 1: // Restart Level
                            // Restart builds a fresh Nivel for the current level and shows a
                            // loading screen, rather than resetting this instance.
                            this.belvera.nivel = new Nivel(this.belvera, this.belvera.nivelActual);
                            this.belvera.cargando = new Cargando(this.belvera, 0);
                            this.belvera.display.setCurrent(this.belvera.cargando);
                            break;
                        case 2: // ChangeLevel
                            this.belvera.elegirNivel = new ElegirNivel(this.belvera);
                            this.belvera.display.setCurrent(this.belvera.elegirNivel);
                            break;
                        case 3: // Menu principal
                            // Forces the main menu to redraw fully when it becomes the current
                            // screen.
                            this.belvera.menu.bPintarPantalla = true;
                            this.belvera.menu.generarFondo();
                            this.belvera.display.setCurrent(this.belvera.menu);
                            break;
                    }
                    break;
            }
            this.repaint();
            this.serviceRepaints();
            return;
        }
        // Cerrar cualquier popup que se muestre
        else if (this.bVerPopup) {
            // Every other popup (help, about, stats, level info) is closed by any key and followed
            // by a full redraw.
            this.bVerPopup = false;
            this.bPintarPantalla = true;
            this.repaint();
            this.serviceRepaints();
            return;
        }

        //----------------------------------------
        // No hay ningun popup abierto:
        // Realizo alguna accion sobre el tablero
        //----------------------------------------
        int m = 0;
        // Before the move, the clip covers the player's cell and the two cells beyond it in the
        // move direction, which are all the cells a step or push can change. Example for UP with
        // the player at row 5: rows 3 to 5, three cells tall. The position is read before mover
        // updates it.
        switch (accion) {
            case UP:
                this.clip_x = this.x0 + this.puntero_j*this.ladoCelda;
                this.clip_y = this.y0 + (this.puntero_i-2)*this.ladoCelda;
                this.clip_ancho = this.ladoCelda;
                this.clip_alto = 3*this.ladoCelda;
                m = this.mover(PUNTERO, this.puntero_i, this.puntero_j, this.puntero_i-1, this.puntero_j);
                break;
            case LEFT:
                this.clip_x = this.x0 + (this.puntero_j-2)*this.ladoCelda;
                this.clip_y = this.y0 + (this.puntero_i)*this.ladoCelda;
                this.clip_ancho = 3*this.ladoCelda;
                this.clip_alto = this.ladoCelda;
                m = this.mover(PUNTERO, this.puntero_i, this.puntero_j, this.puntero_i, this.puntero_j-1);
                break;
            case RIGHT:
                this.clip_x = this.x0 + this.puntero_j*this.ladoCelda;
                this.clip_y = this.y0 + this.puntero_i*this.ladoCelda;
                this.clip_ancho = 3*this.ladoCelda;
                this.clip_alto = this.ladoCelda;
                m = this.mover(PUNTERO, this.puntero_i, this.puntero_j, this.puntero_i, this.puntero_j+1);
                break;
            case DOWN:
                this.clip_x = this.x0 + this.puntero_j*this.ladoCelda;
                this.clip_y = this.y0 + this.puntero_i*this.ladoCelda;
                this.clip_ancho = this.ladoCelda;
                this.clip_alto = 3*this.ladoCelda;
                m = this.mover(PUNTERO, this.puntero_i, this.puntero_j, this.puntero_i+1, this.puntero_j);
                break;
            // FIRE undoes the last move. A 5x5 clip centred on the player covers every direction
            // and the box. The entry at movTotal is the latest move, because the history is
            // 1-based.
            case FIRE:
                if (this.movTotal != 0) {
                    this.clip_x = this.x0 + (this.puntero_j-2)*this.ladoCelda;
                    this.clip_y = this.y0 + (this.puntero_i-2)*this.ladoCelda;
                    this.clip_ancho = 5*this.ladoCelda;
                    this.clip_alto = 5*this.ladoCelda;
                    this.moverDeshacer(this.movHistorial[this.movTotal]);
                    this.movTotal--;
                    this.repaint();
                    this.serviceRepaints();
                }
                return;
            default:
                switch (keyCode) {
                    case KEY_NUM3:
                        // Hiding the marker needs a full redraw to erase its text; showing it
                        // needs none, because paint already clears the screen when the marker is
                        // on.
                        if (this.bVerMarcador) {
                            this.bVerMarcador = false;
                            this.bPintarPantalla = true;
                        }
                        else {
                            this.bVerMarcador = true;
                        }
                        break;
                    case KEY_STAR:
                        this.tipoPopup = 12;
                        this.bVerPopup = true;
                        break;
                    case KEY_POUND:
                        this.tipoPopup = 13;
                        this.bVerPopup = true;
                        break;
                    case KEY_NUM0:
                        this.tipoPopup = 0;
                        this.bVerPopup = true;
                        break;
                    case KEY_NUM7:
                        this.tipoPopup = 7;
                        this.bVerPopup = true;
                        break;
                    case KEY_NUM9:
                        this.tipoPopup = 9;
                        this.bVerPopup = true;
                        break;
                    case KEY_NUM1:
                        this.tipoPopup = 1;
                        this.bVerPopup = true;
                        break;
                }
                // A key that opens a popup or toggles the marker ends here with a redraw; no move
                // is recorded.
                this.repaint();
                this.serviceRepaints();
                return;
        }
        // A blocked move leaves the board, the move count and the history unchanged.
        if (m == QUIETO) {
            return;
        }

        // Almacenamos el movimiento
        this.movTotal++;

        // Si se quiere avanzar demasiado ampliamos el array
        if (this.movTotal >= this.movHistorial.length) {
            // Grows the array by 100 slots when the new index would fall outside it: with 200
            // slots, movTotal 200 makes a 300-slot copy.
            int[] auxHisto = new int[this.movHistorial.length+100];
            System.arraycopy(this.movHistorial, 0, auxHisto, 0, this.movHistorial.length);
            this.movHistorial = auxHisto;
        }

        // Stores the direction code so an undo can reverse it.
        this.movHistorial[this.movTotal] = m;

        // The repaint must finish before the check below, because paint recounts the boxes on
        // storage cells into numCajasColocadas.
        this.repaint();
        this.serviceRepaints();

        // The level is complete when every storage cell holds a box. A count below the current
        // record shows popup 21, which leads to name entry; otherwise popup 20 is shown.
        if (this.numAlmacenes == this.numCajasColocadas) {
            // Mostramos un mensaje de record si conseguimos un record
            this.bVerPopup = true;
            if (this.movTotal < this.movRecord) {
                this.tipoPopup = 21;
            }
            else {
                this.tipoPopup = 20;
            }
            this.repaint();
            this.serviceRepaints();
        }
    }


    /**
     * Pinta el tablero del nivel actual usando diferentes trucos para acelerarlo
     * 1. borrar la pantalla con un fillrec
     * 2. clipping
     */ 
    public void paint (Graphics g) {
        // Controla todos los mensajes de avisos y preguntas al usuario
        if (this.bVerPopup) {
            // popUp runs first because it overwrites the clip fields with the popup's rectangle,
            // which the clipping below then uses.
            this.popup_i = this.popUp(this.tipoPopup);
        }

        // With the marker visible, the whole screen is cleared and redrawn; without it, only the
        // clip rectangle is redrawn. A visible popup always uses the clip, and bPintarPantalla
        // overrides both once to force a full redraw.
        if (this.bVerMarcador) {
            this.bBorrarPantalla = true;
            this.bHacerClipping = false;
        }
        else {
            this.bBorrarPantalla  = false;
            this.bHacerClipping = true;
        }
        if (this.bVerPopup) {
            this.bBorrarPantalla = false;
            this.bHacerClipping = true;
        }

        // Pintar toda la pantalla aunque visulamente no se vea el marcador
        if (this.bPintarPantalla) {
            // Cleared here so that only this paint does a full redraw.
            this.bPintarPantalla = false;
            this.bBorrarPantalla  = true;
            this.bHacerClipping = false;
        }

        if (this.bHacerClipping) {
            g.setClip(this.clip_x, this.clip_y, this.clip_ancho, this.clip_alto);
        }
        if (this.bBorrarPantalla) {
            g.setColor(this.belvera.BLANCO);
            g.fillRect(0, 0, this.belvera.CANVAS_ANCHO, this.belvera.CANVAS_ALTO);
        }

        // Para contar las cajas ordenadas
        int[] tableroInfo = new int[8];

        // Every cell is drawn on every paint, and clipping limits which pixels change. Each cell
        // value is also counted in tableroInfo, which has 8 slots so it can hold the 7 used
        // outside the walls.
        for (int i = 0; i < this.alto; i++) {
            for (int j = 0; j < this.ancho; j++) {
                tableroInfo[this.tablero[i][j]]++;
                g.drawImage(bloques[this.tablero[i][j]],
                        this.x0 + (j*this.ladoCelda),
                        this.y0 + (i*this.ladoCelda),
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // Number of boxes on storage cells, read by keyPressed to detect completion.
        this.numCajasColocadas = tableroInfo[CAJA_ALMACEN];

        
        // Pinto los marcadores
        if (this.bVerMarcador) {
            // Escribo el nombre del nivel
            g.setFont(this.belvera.fuenteMN);
            g.setColor(this.belvera.AZUL);
            // Drawing the text blue at x 0 and 2 and black at x 1 gives it a coloured edge.
            g.drawString("L"+this.nivel + ":" +this.nombre, 0, 0, Graphics.LEFT | Graphics.TOP );
            g.drawString("L"+this.nivel + ":" +this.nombre, 2, 0, Graphics.LEFT | Graphics.TOP );
            g.setColor(this.belvera.NEGRO);
            g.drawString("L"+this.nivel + ":" +this.nombre, 1, 0, Graphics.LEFT | Graphics.TOP );

            // Pongo record en movimientos
            String recordXs = "";
            // The record part is added only when a record exists.
            if (this.movRecord != NO_RECORD) {
                recordXs = " R:" + this.movRecord;
            }
            g.setColor(this.belvera.AZUL);
            // Move counter anchored at the bottom-right corner, drawn with the same three-pass
            // edge as the title.
            g.drawString("M:" + this.movTotal + recordXs, this.belvera.CANVAS_ANCHO-2, this.belvera.CANVAS_ALTO, Graphics.RIGHT | Graphics.BOTTOM );
            g.drawString("M:" + this.movTotal + recordXs, this.belvera.CANVAS_ANCHO, this.belvera.CANVAS_ALTO, Graphics.RIGHT | Graphics.BOTTOM );
            g.setColor(this.belvera.NEGRO);
            g.drawString("M:" + this.movTotal + recordXs, this.belvera.CANVAS_ANCHO-1, this.belvera.CANVAS_ALTO, Graphics.RIGHT | Graphics.BOTTOM );
        }
        if (this.bVerPopup) {
            // The popup image is drawn at the position popUp stored in clip_x and clip_y, which
            // centres it on the canvas.
            g.drawImage(this.popup_i, this.clip_x, this.clip_y, Graphics.LEFT | Graphics.TOP);
        }
    }


    /**
     * Devuelve un mensaje para mostrar en pantalla
     * @param tipo  Tipo de popup a pintar
     * @return      Imagen con el popup
     */
    public Image popUp (int tipo) {
        // Rows of text: 4 by default, 3 for level info, quit and new record, and 2 for type 10.
        int alto = 4; // por defecto 4 filas

        int aux_padding = 4;

        switch (tipo) {
            case 9:
            case 13:
            case 21:
                alto = 3;
                break;
            case 10:
                alto = 2;
                break;
        }

        int ancho = this.belvera.CANVAS_ANCHO-10;
        // Height is the row count times the font height plus 2. For example, a 12-pixel font and 4
        // rows give 56 pixels, and on a 176-pixel-wide canvas the box is 166 wide at x 5.
        int alto_img = alto*(this.belvera.fuenteMN.getHeight()+2);
        int x = (this.belvera.CANVAS_ANCHO-ancho)/2;
        int y = (this.belvera.CANVAS_ALTO-alto_img)/2;

        // Stores the popup bounds in the clip fields so paint clips to them and draws the image
        // there.
        this.clip_ancho = ancho;
        this.clip_alto = alto_img;
        this.clip_x = x;
        this.clip_y = y;

        Image imgExtra = Image.createImage(ancho, alto_img);
        Graphics gE = imgExtra.getGraphics();

        // Black fill with a red one-pixel border; text rows start a padding below the top and are
        // one font height apart.
        gE.setColor(this.belvera.NEGRO);
        gE.fillRect(0, 0, ancho, alto_img);
        gE.setColor(this.belvera.ROJO);
        
        gE.drawRect(0, 0, ancho-1, alto_img-1);

        switch (tipo) {
            case 0:
                // Menu de Juego
                gE.setFont(this.belvera.fuenteMN);
                gE.setColor(this.belvera.BLANCO);
                // Each entry is drawn white, or red when indice selects it.
                if (this.indice == 0) {
                    gE.setColor(this.belvera.ROJO);
                }
                gE.drawString("Continue", ancho/2, aux_padding, Graphics.HCENTER | Graphics.TOP);

                gE.setColor(this.belvera.BLANCO);
                if (this.indice == 1) {
                    gE.setColor(this.belvera.ROJO);
                }
                gE.drawString("Restart Level", ancho/2, aux_padding+this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);

                gE.setColor(this.belvera.BLANCO);
                if (this.indice == 2) {
                    gE.setColor(this.belvera.ROJO);
                }
                gE.drawString("Change Level", ancho/2, aux_padding+2*this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);

                gE.setColor(this.belvera.BLANCO);
                if (this.indice == 3) {
                    gE.setColor(this.belvera.ROJO);
                }
                gE.drawString("Main Menu", ancho/2, aux_padding+3*this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                break;
            case 20:
                gE.setFont(this.belvera.fuenteMN);
                gE.setColor(this.belvera.BLANCO);
                gE.drawString("LEVEL", ancho/2, aux_padding/2, Graphics.HCENTER | Graphics.TOP);
                gE.drawString("COMPLETED!", ancho/2, aux_padding/2+this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                break;
            case 21:
                gE.setFont(this.belvera.fuenteMN);
                gE.setColor(this.belvera.BLANCO);
                gE.drawString("LEVEL", ancho/2, 3, Graphics.HCENTER | Graphics.TOP);
                gE.drawString("COMPLETED!", ancho/2, 3 + this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                gE.setColor(this.belvera.ROJO);
                gE.drawString("NEW RECORD!", ancho/2, 3+2*this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                break;
            case 7:
                gE.setFont(this.belvera.fuenteMN);
                // The stats are read from the game's active level object rather than from this
                // instance.
                if (this.belvera.nivel.movRecord == NO_RECORD) {
                    gE.setColor(this.belvera.ROJO);
                    gE.drawString("NO RECORD", ancho/2, aux_padding+this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                    gE.setColor(this.belvera.BLANCO);
                    gE.drawString("Level incomplete!", ancho/2, aux_padding+2*this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                }
                else {
                Date date = new Date(this.belvera.nivel.timestampRecord);
                Calendar timestamp = Calendar.getInstance();
                timestamp.setTime(date);
                gE.setColor(this.belvera.ROJO);
                gE.drawString("RECORD", ancho/2, aux_padding, Graphics.HCENTER | Graphics.TOP);
                gE.setColor(this.belvera.BLANCO);
                gE.drawString(this.belvera.nivel.movRecord+" moves", ancho/2, aux_padding+this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                gE.drawString(this.belvera.nivel.nombreRecord, ancho/2, aux_padding+2*this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                // The date is shown as day-month-year; Calendar months count from 0, hence the +1.
                gE.drawString(timestamp.get(Calendar.DAY_OF_MONTH) + "-" + (1+timestamp.get(Calendar.MONTH)) + "-" + timestamp.get(Calendar.YEAR), ancho/2, aux_padding+3*this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 9:
                gE.setFont(this.belvera.fuenteMN);
                gE.setColor(this.belvera.ROJO);
                gE.drawString("Level: "+this.nivel, ancho/2, 3, Graphics.HCENTER | Graphics.TOP);
                gE.setColor(this.belvera.BLANCO);
                gE.drawString(this.nombre, ancho/2, 3+this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                // The author line uses the other font.
                gE.setFont(this.belvera.fuenteM);
                gE.drawString("(c)"+this.autor, ancho/2, 3+2*this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                break;
            case 1:
                gE.setFont(this.belvera.fuenteMN);
                gE.setColor(this.belvera.BLANCO);
                gE.drawString("2,4,6,8: Move", ancho/2, aux_padding, Graphics.HCENTER | Graphics.TOP);
                gE.drawString("5: Undo move", ancho/2, aux_padding+this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                gE.drawString("0,#: Menus", ancho/2, aux_padding+2*this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                gE.drawString("1,3,7,9,*: Info", ancho/2, aux_padding+3*this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                break;
            case 13:
                gE.setFont(this.belvera.fuenteMN);
                gE.setColor(this.belvera.BLANCO);
                gE.drawString("Quit Game?", ancho/2, 3, Graphics.HCENTER | Graphics.TOP);
                gE.setColor(this.belvera.BLANCO);
                if (this.indice == 0) {
                    gE.setColor(this.belvera.ROJO);
                }
                gE.drawString("Continue", ancho/2, 3+this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                gE.setColor(this.belvera.BLANCO);
                if (this.indice == 1) {
                    gE.setColor(this.belvera.ROJO);
                }
                gE.drawString("Quit", ancho/2, 3+2*this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                break;
            case 12:
                gE.setFont(this.belvera.fuenteMN);
                gE.setColor(this.belvera.ROJO);
                gE.drawString("EJ3 BelveRa", ancho/2, aux_padding, Graphics.HCENTER | Graphics.TOP);
                gE.setColor(this.belvera.BLANCO);
                gE.drawString("(c)M.R Ejemplo", ancho/2, aux_padding+this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                gE.setFont(this.belvera.fuenteM);
                // Shows the screen size with the display's colour count, then the board size and
                // cell side.
                gE.drawString("S:"+this.belvera.CANVAS_ANCHO+"x"+this.belvera.CANVAS_ALTO+"x"+this.belvera.display.numColors(), ancho/2, aux_padding+2*this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                gE.drawString("L:"+this.belvera.nivel.ancho+"x"+this.belvera.nivel.alto+"x"+this.belvera.nivel.ladoCelda, ancho/2, aux_padding+3*this.belvera.fuenteMN.getHeight(), Graphics.HCENTER | Graphics.TOP);
                break;
            default:
                // Unknown types give a 1x1 image, while the clip fields keep the size computed
                // above.
                imgExtra = Image.createImage(1, 1);
                break;
        }
        return imgExtra;
    }
}
