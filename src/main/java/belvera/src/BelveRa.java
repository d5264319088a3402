package belvera.src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BelveRa extends MIDlet implements CommandListener {
	
	// Referencia al display principal de la instancia
	Display display;
	
	// Definición general del juego
	static final String VERSION = "v1.0";				// Versión de la aplicación
	static final int NUMERO_NIVELES = 100;

	// Tamaño del canvas
	public int CANVAS_ANCHO = 100, CANVAS_ALTO = 100;	// Ancho y alto del CANVAS
		
	// Definición de colores para la aplicación
	static final int COLOR_FONDO = 0xFFFFFF;
	static final int COLOR_FRENTE = 0x000000;
	static final int COLOR_SOMBRA = 0x0099FF;
	static final int COLOR_SELECCION = 0xFF0000;
	static final int COLOR_ESPACIO = 0xBBBBBB;
	static final int COLOR_ESPACIO_PALIDO = 0xBBBBBB;
	static final int COLOR_MURO = 0x00AA00;
	static final int COLOR_MURO_PALIDO = 0xAAAAAA;
	static final int COLOR_ALMACEN = 0xFFFF00;
	static final int COLOR_ALMACEN_PALIDO = 0xFFFF40;
	static final int COLOR_PUNTERO = 0xFF0000;
	static final int COLOR_PUNTERO_PALIDO = 0xFF4040;
	static final int COLOR_PUNTERO_ALMACEN = 0xFFFF00;
	static final int COLOR_PUNTERO_ALMACEN_PALIDO = 0xFFFF40;
	static final int COLOR_CAJA = 0x997000;
	static final int COLOR_CAJA_PALIDO = 0xEEB040;
	static final int COLOR_CAJA_ALMACEN = 0x99FFFF;
	static final int COLOR_CAJA_ALMACEN_PALIDO = 0x84FFFF;
	static final int BLANCO = 0xFFFFFF;
	static final int NEGRO = 0x000000;
	static final int ROJO = 0xFF0000;
	static final int AZUL = 0x0099FF;

	// Fuente del juego
	public Font fuenteM;
	public Font fuenteMN;
	public Font fuenteS;
	public Font fuenteSN;
	
	// Elementos que no cambian en la interfaz gráfica
	static final Command cmdAceptar = new Command("OK", Command.OK, 1);
	
	// Definición de las pantallas
	public Menu menu;
	public ElegirNivel elegirNivel;
	public Nivel nivel;
	public Cargando cargando;
	
	// Elementos de la interfaz gráfica
	public TextBox nombreRecord;
	
	// Estado del juego
	public int nivelActual = 1;
	public int numPartidas = 0;
	public long ultimaPartida = 0;
	public long duracionPartida = 0;
	public int nivelesCompletados = 0;
	public long inicioPartida = 0;
	
	// RecordStore para el estado general del juego
	RecordStore tablaEstado;
	// RecordStore para los records de cada nivel
	RecordStore tablaRecords;
	
	// Array que mantiene la tabla de Records (a modo de cache para optimizar los accesos a RMS)
	public int[] recordsRegistroID;
	public int[] recordsNumMov;
	public String[] recordsNombre;
	public long[] recordsTimestamp;
		
	// Constructor de la clase principal
	public BelveRa() {
		
		// Definición de fuentes
		fuenteM = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		fuenteMN = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
		fuenteS = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		fuenteSN = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL);

		//Recupera el estado de juego almacenado
		cargarEstado();
		//Actualiza el contador de partidas
		numPartidas++;
		inicioPartida = System.currentTimeMillis();

		// Prepara el TextBox de Entrada de nombre
		nombreRecord = new TextBox("Enter your name", "Anonymous", 16, TextField.ANY);
		nombreRecord.addCommand(cmdAceptar);
		nombreRecord.setCommandListener(this);
		
		cargando = new Cargando(this, 1);
	}
	
	// Carga los valores importantes del juego desde la RecordStore "Estado"
	public void cargarEstado() {
		
		ByteArrayInputStream bais;
		DataInputStream dis;
		
		try {
			tablaEstado = RecordStore.openRecordStore("Estado", true);
			System.out.println("Tabla de estado abierta");
			try {
				bais = new ByteArrayInputStream(tablaEstado.getRecord(1));
				try {
					dis = new DataInputStream(bais);
					nivelActual = dis.readInt();
					numPartidas = dis.readInt();
					ultimaPartida = dis.readLong();
					duracionPartida = dis.readLong();
					nivelesCompletados = dis.readInt();
					System.out.println("    nivelActual="+nivelActual);
					System.out.println("    numPartidas="+numPartidas);
					System.out.println("    ultimaPartida="+ultimaPartida);
					System.out.println("    duracionPartida="+duracionPartida);
					System.out.println("    nivelesCompletados="+nivelesCompletados);
				} catch (IOException e) {
					System.out.println(e.toString()+" Estado Juego::dis registro:");
				}
			} catch (RecordStoreException e) {
				System.out.println(e.toString()+" Estado Juego::bais registro:");
			}
		} catch (RecordStoreException e) {
			System.out.println(e.toString());
		}
	}

	// Guarda los valores importantes del juego en la RecordStore "Estado"
	public void guardarEstado() {
		
		byte[] registro = null;
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		ultimaPartida = System.currentTimeMillis();
		duracionPartida += (System.currentTimeMillis() - inicioPartida);
		
		try {
			baos = new ByteArrayOutputStream();
			try {
				dos = new DataOutputStream(baos);
				dos.writeInt(nivelActual);
				dos.writeInt(numPartidas);
				dos.writeLong(ultimaPartida);
				dos.writeLong(duracionPartida);
				dos.writeInt(nivelesCompletados);
			} catch (IOException e) {
				System.out.println(e.toString()+" guardarEstado::ERROR::dos");
			}
			registro = baos.toByteArray();
			try {
				tablaEstado.setRecord(1, registro, 0, registro.length);
			} catch (RecordStoreException e) {
				tablaEstado.addRecord(registro, 0, registro.length);
			}
			System.out.println("guardarEstado::OK");
		} catch (RecordStoreException e) {
			System.out.println(e.toString()+" guardarEstado::ERROR::baos");
		}
	}
	
	// Comienzo de la aplicación principal
	public void startApp() {
		display = Display.getDisplay(this);
		display.setCurrent(cargando);
	}
	public void pauseApp() { }
	public void destroyApp(boolean unconditional) {
		
		guardarEstado();
		
		try{
			tablaRecords.closeRecordStore();
			System.out.println("Tabla de records cerrada");
			tablaEstado.closeRecordStore();
			System.out.println("Tabla de estado cerrada");
		} catch (RecordStoreException e) { }
	}
	
	public void commandAction(Command c, Displayable d) {
		if(d == nombreRecord) {
			if(c == cmdAceptar) {
				// Se acepta el nombre ingresado y se guarda el record
				nivel.nombreRecord = nombreRecord.getString();
				nivel.guardarRecord();
				nivelesCompletados = 0;
				for(int i=1; i<=NUMERO_NIVELES; i++) {
					if(recordsNumMov[i] != 0) nivelesCompletados++;
				}
				elegirNivel = new ElegirNivel(this);
				display.setCurrent(elegirNivel);
				
			}
		}
	}

}
