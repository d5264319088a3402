package belvera.src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu extends Canvas {

	// Referencia a la clase principal del juego
	BelveRa belvera;

	// Atributos de la pantalla
	public Image fondo, patron, popup_i;
	public String[] letras;

	// Atributos de clipping del popUp
	public int clip_x = 0, clip_y = 0, clip_ancho = 1, clip_alto = 1;
	
	// Atributos de control
	public int tipoPopup = 0;		// Determina qué mensaje se debe mostrar en el popUp
	public boolean bBorrarPantalla = true,
				   bPintarPantalla = false,		// Indica si se pintó algo de forma diferida
				   bHacerClipping = false,		// Indica si se debe limitar el área de pintado
				   bVerPopup = false;			// Indica si se debe mostrar el popUp
	
	// Atributos de selección
	int indice = 0;					// Determina cuál de los menúes debe estar seleccionado
	
	// Constructor del menú principal
	public Menu(BelveRa s) {
		// Guardamos la referencia a la instancia principal del juego
		belvera = s;
		// Creamos la pantalla de elección de niveles
		belvera.elegirNivel = new ElegirNivel(belvera);
		// Generamos el fondo del menú
		generarFondo();
	}
	
	// Genera la imagen de fondo del menú
	public void generarFondo() {
	
		int i, j, ix, iy, tam;
		
		letras = new String[8];
		letras[0] = "111100111001111";	// S
		letras[1] = "111101101101111";	// O
		letras[2] = "101101110101101";	// K
		letras[3] = "111101101101111";	// O
		letras[4] = "011001001101111";	// J
		letras[5] = "111101111101101";	// A
		letras[6] = "101101101110100";  // V
		letras[7] = "111101111101101";  // A

		fondo = Image.createImage(belvera.CANVAS_ANCHO, belvera.CANVAS_ALTO);		
		patron = Image.createImage(56, 11);

		Graphics G = fondo.getGraphics();
		Graphics g = patron.getGraphics();
				
		g.setColor(BelveRa.COLOR_FONDO);
		g.fillRect(0, 0, 56, 11);		
		g.setColor(BelveRa.COLOR_MURO_PALIDO);
		//Dibuja las letras en el patrón
		for(int l=0; l<8; l++) {
			// Posición x relativa de la letra
			ix = 7*l;
			for(i=0; i<5; i++)
				for(j=0; j<3; j++)
					if(letras[l].charAt(3*i+j)=='1')
						g.fillRect(ix+2*j, 2*i, 2, 2); 
		}
		// Rellena el canvas con el patrón
		int ja = 3 + (belvera.CANVAS_ANCHO / 56);
		int jb = 1 + (belvera.CANVAS_ALTO / 11);
		int cx = 0;
		for(j=0; j<=jb; j++) {
			for(i=0; i<=ja; i++) {
				G.drawImage(patron, cx+i*(56), j*11, Graphics.LEFT | Graphics.TOP);
			}
			cx -= 7;
		}
		
		// Define el tamaño de casillero correspondiente al canvas
		tam = (belvera.CANVAS_ANCHO - 14) / belvera.nivel.ancho;
		if(((belvera.CANVAS_ALTO - 22) / belvera.nivel.alto) < tam) {
			tam = (belvera.CANVAS_ALTO - 22) / belvera.nivel.alto;
		}
		iy = 11;
		ix = 7;
		// Empieza a pintar de izquierda a derecha y de arriba a abajo
		for(int fila=0; fila<belvera.nivel.alto; fila++) {
			for(int casillero=0; casillero<belvera.nivel.ancho; casillero++) {
				switch(belvera.nivel.tablero[fila][casillero]) {
					case Nivel.ESPACIO:
						break;
					case Nivel.MURO:
						G.setColor(BelveRa.COLOR_MURO_PALIDO);
						G.fillRect(ix+tam*casillero, iy+tam*fila, tam, tam);
						break;
					case Nivel.CAJA_ALMACEN:
						G.setColor(BelveRa.COLOR_CAJA_PALIDO);
						G.fillRect(ix+tam*casillero, iy+tam*fila, tam, tam);
						G.setColor(BelveRa.COLOR_ALMACEN_PALIDO);
						G.drawRect(ix+tam*casillero, iy+tam*fila, tam, tam);
						break;
					case Nivel.ALMACEN:
						G.setColor(BelveRa.COLOR_ALMACEN_PALIDO);
						G.fillRect(ix+tam*casillero, iy+tam*fila, tam, tam);
						break;
					case Nivel.PUNTERO:
						G.setColor(BelveRa.COLOR_PUNTERO_PALIDO);
						G.fillArc(ix+tam*casillero, iy+tam*fila, tam, tam, 0, 360);
						break;
					case Nivel.CAJA:
						G.setColor(BelveRa.COLOR_CAJA_PALIDO);
						G.fillRect(ix+tam*casillero, iy+tam*fila, tam, tam);
						break;
					case Nivel.PUNTERO_ALMACEN:
						G.setColor(BelveRa.COLOR_ALMACEN_PALIDO);
						G.fillRect(ix+tam*casillero, iy+tam*fila, tam, tam);
						G.setColor(BelveRa.COLOR_PUNTERO_PALIDO);
						G.fillArc(ix+tam*casillero, iy+tam*fila, tam, tam, 0, 360);
						break;
				}
			}
		}
	}
	
	// Función principal de ejecución del Menú
	protected void keyPressed(int tecla) {

		int accion = this.getGameAction(tecla);

		if(bVerPopup) {
			// Si el popup está visible cualquier tecla lo oculta
			bVerPopup = false;
			bPintarPantalla = true;
			this.repaint();
			this.serviceRepaints();
			return;
		}

		switch(accion) {
			// Elegir cada uno de los menúes
			
			case UP:
				if(indice>0)
					indice--;
				break;
			case DOWN:
				if(indice<3)
					indice++;
				break;
			case FIRE:
				switch(indice) {
					case 0: // Seleccionar nivel
						belvera.elegirNivel = new ElegirNivel(belvera);
						belvera.display.setCurrent(belvera.elegirNivel);
						break;
					case 1: // Estadisticas
						tipoPopup = 1;
						bVerPopup = true;
						break;
					case 2: // Acerca de...
						tipoPopup = 0;
						bVerPopup = true;
						break;
					case 3: // Salir
						belvera.destroyApp(false);
						belvera.notifyDestroyed();
				}
				break;
		}
		this.repaint();
	}
	
	// La función principal de Pintado
	public void paint(Graphics g) {
			
		// Para el caso del popup se efectua el clipping para velocidad
		if(bVerPopup) {
			popup_i = popUp(tipoPopup);
			bPintarPantalla = true;
		}
		
		// Pintado diferido - Acumula todos los pintados
		if(bPintarPantalla) {
			bPintarPantalla = false;
			bBorrarPantalla = true;
			bHacerClipping = false;
		}
		if(bHacerClipping)
			g.setClip(0,
					  belvera.CANVAS_ALTO/2-2*belvera.fuenteMN.getHeight(),
					  belvera.CANVAS_ANCHO,
					  4*(belvera.fuenteMN.getHeight() + 2));
		bHacerClipping = true;
		
		if(bBorrarPantalla) {
			// Pinta el fondo
			g.drawImage(fondo, 0, 0, Graphics.LEFT | Graphics.TOP);
			bBorrarPantalla = false;
		}
		
		// Estilo de la fuente de los menúes
		g.setFont(belvera.fuenteMN);
		
		g.setColor(BelveRa.COLOR_FRENTE);
		g.drawString("BELVERA",
					 belvera.CANVAS_ANCHO/2-1,
					 -1+belvera.CANVAS_ALTO/2-2*belvera.fuenteMN.getHeight(),
					 Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString("BELVERA",
				 	 belvera.CANVAS_ANCHO/2-1,
				 	 1+belvera.CANVAS_ALTO/2-2*belvera.fuenteMN.getHeight(),
				 	 Graphics.BOTTOM | Graphics.HCENTER);		
		g.drawString("BELVERA",
			 	 	 belvera.CANVAS_ANCHO/2+1,
			 	 	 -1+belvera.CANVAS_ALTO/2-2*belvera.fuenteMN.getHeight(),
			 	 	 Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString("BELVERA",
		 	 	 	belvera.CANVAS_ANCHO/2+1,
		 	 	 	1+belvera.CANVAS_ALTO/2-2*belvera.fuenteMN.getHeight(),
		 	 	 	Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(BelveRa.COLOR_PUNTERO);
		g.drawString("BELVERA",
					 belvera.CANVAS_ANCHO/2,
					 belvera.CANVAS_ALTO/2-2*belvera.fuenteMN.getHeight(),
					 Graphics.BOTTOM | Graphics.HCENTER);

		g.setColor(BelveRa.COLOR_SOMBRA);
		g.drawString("Play", belvera.CANVAS_ANCHO/2+1, belvera.CANVAS_ALTO/2-belvera.fuenteMN.getHeight(),
					 Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString("Play", belvera.CANVAS_ANCHO/2-1, belvera.CANVAS_ALTO/2-belvera.fuenteMN.getHeight(),
				 Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(BelveRa.COLOR_FRENTE);
		if(indice==0) g.setColor(BelveRa.COLOR_SELECCION);
		g.drawString("Play", belvera.CANVAS_ANCHO/2, belvera.CANVAS_ALTO/2-belvera.fuenteMN.getHeight(),
				 Graphics.BOTTOM | Graphics.HCENTER);
		
		g.setColor(BelveRa.COLOR_SOMBRA);
		g.drawString("Stats", belvera.CANVAS_ANCHO/2+1, belvera.CANVAS_ALTO/2,
					 Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString("Stats", belvera.CANVAS_ANCHO/2-1, belvera.CANVAS_ALTO/2,
				 Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(BelveRa.COLOR_FRENTE);
		if(indice==1) g.setColor(BelveRa.COLOR_SELECCION);
		g.drawString("Stats", belvera.CANVAS_ANCHO/2, belvera.CANVAS_ALTO/2,
				 Graphics.BOTTOM | Graphics.HCENTER);
		
		g.setColor(BelveRa.COLOR_SOMBRA);
		g.drawString("About", belvera.CANVAS_ANCHO/2+1, belvera.CANVAS_ALTO/2+belvera.fuenteMN.getHeight(),
				 	 Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString("About", belvera.CANVAS_ANCHO/2-1, belvera.CANVAS_ALTO/2+belvera.fuenteMN.getHeight(),
				 	 Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(BelveRa.COLOR_FRENTE);
		if(indice==2) g.setColor(BelveRa.COLOR_SELECCION);
		g.drawString("About", belvera.CANVAS_ANCHO/2, belvera.CANVAS_ALTO/2+belvera.fuenteMN.getHeight(),
				 	 Graphics.BOTTOM | Graphics.HCENTER);
		
		g.setColor(BelveRa.COLOR_SOMBRA);
		g.drawString("Exit", belvera.CANVAS_ANCHO/2+1, belvera.CANVAS_ALTO/2+2*belvera.fuenteMN.getHeight(),
				 	 Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString("Exit", belvera.CANVAS_ANCHO/2-1, belvera.CANVAS_ALTO/2+2*belvera.fuenteMN.getHeight(),
				 	 Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(BelveRa.COLOR_FRENTE);
		if(indice==3) g.setColor(BelveRa.COLOR_SELECCION);
		g.drawString("Exit", belvera.CANVAS_ANCHO/2, belvera.CANVAS_ALTO/2+2*belvera.fuenteMN.getHeight(),
				 	 Graphics.BOTTOM | Graphics.HCENTER);
		
		
		// Dibuja el popup
		if(bVerPopup) {
			g.drawImage(popup_i, clip_x, clip_y, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	// Función principal para generar la imagen del popup según el tipo
	public Image popUp(int tipo) {
		
		int lineas = 4;
		clip_ancho = belvera.CANVAS_ANCHO-10;
		clip_alto = lineas*(belvera.fuenteMN.getHeight() + 2);
		clip_x = (belvera.CANVAS_ANCHO-clip_ancho)/2;
		clip_y = (belvera.CANVAS_ALTO-clip_alto)/2;
		
		Image im = Image.createImage(clip_ancho, clip_alto);
		Graphics g = im.getGraphics();
		
		g.setColor(BelveRa.COLOR_FRENTE);
		g.fillRect(0, 0, clip_ancho, clip_alto);
		g.setColor(BelveRa.COLOR_SELECCION);
		g.drawRect(0, 0, clip_ancho-1, clip_alto-1);
		
		switch(tipo) {
				
			case 0:	// Caso "Acerca de..."	
				g.setFont(belvera.fuenteMN);
				g.setColor(BelveRa.COLOR_SELECCION);
				g.drawString("BelveRa", clip_ancho/2, 4, Graphics.TOP | Graphics.HCENTER);
				g.setColor(BelveRa.COLOR_FONDO);
				g.drawString(BelveRa.VERSION + "." + BelveRa.NUMERO_NIVELES, clip_ancho/2, 4 + (belvera.fuenteMN.getHeight()), Graphics.TOP | Graphics.HCENTER);
				g.drawString("(c)J. Doe", clip_ancho/2, 4 + 2*(belvera.fuenteMN.getHeight()), Graphics.TOP | Graphics.HCENTER);
				g.setFont(belvera.fuenteM);
				g.drawString("www.belvera.example", clip_ancho/2, 4 + 3*(belvera.fuenteMN.getHeight()), Graphics.TOP | Graphics.HCENTER);
				break;
				
			case 1: // Caso "Estadisticas"
				g.setFont(belvera.fuenteMN);
				g.setColor(BelveRa.COLOR_SELECCION);
				g.drawString("Stats", clip_ancho/2, 4, Graphics.TOP | Graphics.HCENTER);
				g.setColor(BelveRa.COLOR_FONDO);
				g.setFont(belvera.fuenteM);
				g.drawString(belvera.numPartidas + " games played", clip_ancho/2, 4 + (belvera.fuenteMN.getHeight()), Graphics.TOP | Graphics.HCENTER);
				g.drawString(belvera.duracionPartida/60000 + "min. spend", clip_ancho/2, 4 + 2*(belvera.fuenteMN.getHeight()), Graphics.TOP | Graphics.HCENTER);
				g.drawString(belvera.nivelesCompletados + " levels complete", clip_ancho/2, 4 + 3*(belvera.fuenteMN.getHeight()), Graphics.TOP | Graphics.HCENTER);
				break;
		}
		return im;
	}
}
