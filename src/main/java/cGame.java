import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class cGame extends Canvas implements Runnable, PlayerListener {

	/**
	 * Set by the constructor; run calls its destroyApp once estado becomes -1.
	 */
	static Normandia midlet;

	/**
	 * The instance registered as listener on the Players created here, so that playerUpdate can
	 * clear musicaSonando.
	 */
	static cGame actual;

	/**
	 * Current screen for the estadoCAF switch; -1 ends the run loop, and the exit screen sets it
	 * through changeState((byte) -1).
	 */
	static byte estado = -1;

	/**
	 * Screen left by the last changeState; volverEstado returns to it, and state 0 reads -1 here
	 * as the very first start-up.
	 */
	static byte estadoAntes = -1;

	/**
	 * World point shown at the centre of the logical screen; moverCamara clamps it and toScreen
	 * subtracts it.
	 */
	static Point2D camara;

	/**
	 * Camera position before the last moverCamara call, copied there before the camera moves.
	 */
	static Point2D camaraAnterior;

	static Random aleatorio = null;

	static RecordStore rs = null;

	/**
	 * Sound switch; only index 0 is used and the music calls check it first. It stays null until
	 * cargarDatos builds it, and that null is also what lets cargarDatos run.
	 */
	static boolean[] sonido;

	/**
	 * Code of the key last pressed, -10000 after release or clearKeys; state 14 polls it for the
	 * pause key instead of draining the queue.
	 */
	static int teclaP;

	/**
	 * Key queue of four slots, filled at the back by keyPressed and drained from the front by
	 * siguienteTecla.
	 */
	static int[] teclas;

	/**
	 * Index of the last queued key, so -1 means empty and 3 means full.
	 */
	static int totalTeclas;

	/**
	 * Key bindings saved as records 2 to 4; leerDatos narrows the stored values to byte range when
	 * reading them back.
	 */
	static int teclaDispara;

	static int teclaDerecha;

	static int teclaIzquierda;

	/**
	 * Target frame period in milliseconds, used by run to size its sleep.
	 */
	static final byte intervalo = 80;

	/**
	 * Pixel widths of the glyphs in the mode-5 font, indexed by indiceLetra; offsetLetra sums them
	 * to find where a glyph starts.
	 */
	static final byte[] anchoLetra1 = { 6, 5, 6, 5, 5, 4, 6, 5, 4, 5, 6, 4, 6,
			5, 5, 7, 5, 7, 5, 6, 6, 5, 6, 6, 6, 6, 6, 5, 5, 4, 4, 4, 4, 6, 6,
			6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 6 };

	/**
	 * Glyph widths for mode 4, indexed the same way as anchoLetra1.
	 */
	static final byte[] anchoLetra2 = { 9, 8, 9, 9, 9, 8, 9, 10, 7, 8, 9, 8,
			12, 10, 10, 9, 8, 9, 9, 7, 9, 9, 9, 13, 10, 9, 7, 7, 7, 5, 5, 5, 5,
			7, 8, 7, 8, 7, 7, 8, 7, 7, 8, 5, 7, 7, 7, 5, 8 };

	/**
	 * Glyph widths for mode 7, indexed by indiceLetraAncha.
	 */
	static final byte[] anchoLetra3 = { 6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 6, 9,
			6, 6, 6, 6, 6, 6, 5, 6, 6, 9, 6, 6, 5, 3, 9, 9, 9, 9, 10, 9, 10, 9,
			10, 6, 5, 3, 7, 7, 3, 3, 8, 6 };

	/**
	 * Glyph widths for mode 6, indexed by indiceLetraAncha with the index capped at 39 by
	 * anchoLetra.
	 */
	static final byte[] anchoLetra4 = { 14, 13, 12, 13, 12, 12, 12, 14, 8, 12,
			14, 11, 15, 13, 12, 13, 12, 14, 11, 13, 13, 13, 16, 13, 12, 11, 7,
			11, 11, 13, 11, 11, 10, 11, 11, 13, 13, 10, 6, 7 };

	/**
	 * Image cache: slot n holds /res/im<n>.png once loaded and null otherwise; dibujarImagen draws
	 * nothing for a null slot.
	 */
	static Image[] imagenes;

	/**
	 * Off-screen images and their graphics, created once at the real screen size by
	 * iniciarBuffers.
	 */
	static Graphics gPb = null;

	static Image bufferPb;

	static Graphics g = null;

	static Image buffer;

	/**
	 * Flips between 0 and 1 on each loop pass; sprite drawing uses it to alternate the wave
	 * offset.
	 */
	static byte frame = 0;

	/**
	 * While true the loop requests repaints and estadoCAF is told it may draw.
	 */
	static boolean repetir = true;

	/**
	 * Player for one-off tracks made by playSong; musicas holds the six preloaded tracks 14 to 19.
	 */
	static Player song;

	static Player[] musicas;

	/**
	 * Track number last started; ponerMusica checks it so a new cue can interrupt a level track.
	 */
	static byte musicaActual = -1;

	/**
	 * Track number loaded into song, letting ponerMusica reuse the player when the same cue is
	 * asked for again.
	 */
	static byte musicaCargada = -1;

	/**
	 * Redraw request: input handling sets it, and each state draws only while it is true, clearing
	 * it as it draws.
	 */
	static boolean forzar = true;

	/**
	 * Step counter inside the current state: changeState sets 0 and estadoCAF raises it by one per
	 * call up to 10, so step 1 is each screen's entry step.
	 */
	static short estadoCAF = 0;

	/**
	 * Cursor or page index of the current screen, reset to 0 by changeState.
	 */
	static byte opcionActual = 0;

	/**
	 * Real screen size, -1 until iniciarBuffers reads it; the -1 pair also keeps that method from
	 * running twice.
	 */
	static short buffAncho = -1;

	static short buffAlto = -1;

	/**
	 * Offset that centres the 128x160 logical screen on the real one; the drawing helpers add it
	 * to every logical coordinate.
	 */
	static short translacionX;

	static short translacionY;

	/**
	 * Visible world rectangle widened by 20 pixels on each side, recomputed by moverCamara.
	 */
	static short camaraIzquierdaX;

	static short camaraIzquierdaY;

	static short camaraDerechaX;

	static short camaraDerechaY;

	/**
	 * Milliseconds from one loop pass to the next including the sleep; the play state adds it to
	 * tiempoTranscurrido.
	 */
	static short tiempoDelta;

	/**
	 * Per-layer map data for 28 layers: block counts per row, then per block two coordinates and
	 * two property bytes, as loadMapInfo fills them.
	 */
	static byte[][] dataMapa;

	static byte[][][][] extraMapa;

	static short[][][][] coordMapa;

	/**
	 * Selects which of the two progress records, plain or B, the menus and results use.
	 */
	static byte modoJuego = 0;

	static byte nivel = 0;

	/**
	 * Level to play after the current one, or -1 when a completed level was picked from the level
	 * list, which sends the results screen back to state 0.
	 */
	static byte siguienteNivel = -1;

	static byte nivelGuardado = 0;

	static byte nivelesCompletados = 0;

	/**
	 * Best score per level as a percentage, -1 meaning not completed; eight levels.
	 */
	static short[] puntuaciones;

	/**
	 * Best time per level in seconds, starting at 999.
	 */
	static short[] tiempos;

	static byte nivelGuardadoB = 0;

	static short[] puntuacionesB;

	static short[] tiemposB;

	/**
	 * Play time in milliseconds accumulated by state 14, turned into seconds by the results
	 * screen.
	 */
	static int tiempoTranscurrido;

	/**
	 * Current level world, null outside play; several menus test it to decide whether back returns
	 * to the pause screen or the main menu.
	 */
	static cWorld mundo = null;

	static int textosTotal;

	static int[] offsetsTextos;

	/**
	 * Dialogue pages: row 0 is shown before the level, row 1 after a win; loadDialogs builds both.
	 */
	static String[][] dialogos;

	/**
	 * Cached button positions, -1 until the first draw computes them from the image size.
	 */
	static short yPausa = -1;

	static short xPausa = -1;

	static short yIzquierdo = -1;

	static short xIzquierdo = -1;

	static short yDerecho = -1;

	static short xDerecho = -1;

	/**
	 * 1 while a track is playing; playerUpdate sets 0 when a player stops or reaches its end.
	 */
	static byte musicaSonando = 0;

	/**
	 * Loading bar state; reiniciarBarra puts back the -1 markers so the next drawBar call
	 * recomputes the step.
	 */
	static short progresoBarra = 0;

	static short pasoBarra = -1;

	static short anchoBarra = -1;

	// Constructor
	public cGame(Normandia objMidlet) {
		// The random generator is seeded from the current time's hash, estado 0 lets the run loop
		// start on the loading screen, and any exception is dropped so the canvas is still built.
		try {
			// Se crea un objeto Random para generar números aleatorios
			Calendar now = Calendar.getInstance();
			aleatorio = new Random(now.getTime().hashCode());

			// Se guarda la referencia al MIDlet
			midlet = objMidlet;

			// Se inicializa el estado del juego
			estado = 0;

			// Se guarda una referencia a la instancia del juego
			actual = this;
		} catch (Exception e) {
		}
	}

	/**
	 * Runs only on the first call, while both sizes are still -1: creates the key queue and two
	 * screen-sized off-screen images, and works out the centring offsets.
	 */
	final void iniciarBuffers() {
		if (buffAncho == -1 && buffAlto == -1) {
			teclas = new int[4];
			totalTeclas = -1;
			buffAncho = (short) getWidth();
			buffAlto = (short) getHeight();
			// A 176x208 screen gives offsets (24, 24); a screen smaller than 128x160 gives a
			// negative value, clamped to 0 below.
			translacionX = (short) ((buffAncho - 128) / 2);
			translacionY = (short) ((buffAlto - 160) / 2);

			if (translacionX < 0)
				translacionX = 0;
			if (translacionY < 0)
				translacionY = 0;
			bufferPb = Image.createImage(buffAncho, buffAlto);
			gPb = bufferPb.getGraphics();
			buffer = Image.createImage(buffAncho, buffAlto);
			g = buffer.getGraphics();
		}
	}

	// Rutina principal
	public final void run() {
		// Crea los buffers gráficos
		iniciarBuffers();
		// Loops until some state sets estado to -1; each pass requests a repaint while repetir is
		// set, flips frame and sleeps to hold the tick near 80 ms.
		while (estado != -1) {
			// Se guarda el tiempo del sistema en milisegundos
			long tiempoInicial = System.currentTimeMillis();

			// Si el estado del juego lo requiere, se vuelven a dibujar los
			// gráficos
			if (repetir) {
				repaint();
			}
			// Alterna el frame entre 0 y 1
			frame++;
			if (frame > 1) {
				frame = 0;
			}

			// Se guarda el tiempo del sistema y se calcula el tiempo transcurrido
			long tiempoFinal = System.currentTimeMillis();
			// Measures this pass's work; below 80 ms the sleep makes up the rest, otherwise the
			// loop sleeps for the same elapsed time.
			long tiempo = tiempoFinal - tiempoInicial;

			// Se calcula un tiempo de espera (sleep)
			if (tiempo < intervalo)
				tiempo = intervalo - tiempo;

			// Se detiene la hebra el tiempo de espera (sleep)
			try {
				Thread.sleep(tiempo);
			} catch (Exception ex) {
			}

			// For 30 ms of work the sleep is 50, so the delta is 80; for 100 ms of work the sleep
			// is 100 and the delta 200.
			tiempoDelta = (short) (tiempo + (tiempoFinal - tiempoInicial));
		}

		// Se indica que el juego ha terminado
		try {
			// Reached once estado is -1, so the MIDlet is destroyed from the game thread.
			midlet.destroyApp(false);
		} catch (Exception ex) {
		}
	}

	/**
	 * Shifting left then logically right clears the sign bit, so the modulo yields 0 to rango - 1;
	 * a rango of 0 throws ArithmeticException.
	 */
	final static int random(int rango) {
		return (aleatorio.nextInt() << 1 >>> 1) % rango;
	}

	/**
	 * Moves the camera, then clamps each axis to the world bounds; mundo and both camera points
	 * must exist first.
	 */
	final static void moverCamara(int camaraX, int camaraY) {
		// Guarda la posición anterior de referencia
		camaraAnterior.copiar(camara);

		// Actualiza la posición de la cámara
		camara.situar(camaraX, camaraY);

		// Se limita el movimiento de la cámara a los límites del mundo
		if (camaraX < mundo.minX)
			camara.x = mundo.minX;
		if (camaraY < mundo.minY)
			camara.y = mundo.minY;
		if (camaraX > mundo.maxX)
			camara.x = mundo.maxX;
		if (camaraY > mundo.maxY)
			camara.y = mundo.maxY;

		// The logical screen is 128x160, so 64 and 80 are its half sizes; with the camera at (100,
		// 200) the widened view spans (16, 100) to (184, 300).
		camaraIzquierdaX = (short) (camara.x - 64 - 20);
		camaraIzquierdaY = (short) (camara.y - 80 - 20);
		camaraDerechaX = (short) (camara.x + 64 + 20);
		camaraDerechaY = (short) (camara.y + 80 + 20);
	}

	/**
	 * Returns a new point relative to the logical screen's top-left: world minus camera plus the
	 * half sizes, so camera (100, 200) puts world (110, 190) at (74, 70). The centring offset is
	 * not included; drawing helpers add it.
	 */
	final static Point2D toScreen(Point2D worldPoint) {
		// Asigna la posición del punto en el mundo
		Point2D pantalla = new Point2D(worldPoint);

		// Obtiene la posición de la cámara
		short camaraX = camara.x;
		short camaraY = camara.y;

		// Traduce las coordenadas del mundo según la cámara
		pantalla.x -= camaraX;
		pantalla.y -= camaraY;

		// Traduce las coordenadas al centro de la pantalla
		pantalla.x += 64;
		pantalla.y += 80;

		// Devuelve las coordenadas en pantalla
		return pantalla;
	}

	/**
	 * Same conversion as toScreen for separate coordinates, so callers need no world point object.
	 */
	final static Point2D toScreenAt(int worldX, int worldY) {
		// Asigna la posición del punto en el mundo
		Point2D pantalla = new Point2D(worldX, worldY);

		// Obtiene la posición de la cámara
		short camaraX = camara.x;
		short camaraY = camara.y;

		// Traduce las coordenadas del mundo según la cámara
		pantalla.x -= camaraX;
		pantalla.y -= camaraY;

		// Traduce las coordenadas al centro de la pantalla
		pantalla.x += 64;
		pantalla.y += 80;

		// Devuelve las coordenadas en pantalla
		return pantalla;
	}

	/**
	 * Loads settings and progress only while sonido is null: defaults are set first, then
	 * leerDatos overwrites them record by record, so if a record is absent the values read before
	 * it stay and the rest keep their defaults.
	 */
	final static void cargarDatos() {
		try {
			// Si el array de sonido está a nulo
			if (sonido == null) {
				sonido = new boolean[1];
				for (int i = 0; i < sonido.length; i++) {
					sonido[i] = false;
				}

				// Default key bindings, the same values guardarDatos(2) writes to records 2 to 4.
				teclaDispara = 8;
				teclaDerecha = -6;
				teclaIzquierda = -7;

				modoJuego = 0;
				nivelGuardado = 0;
				nivelesCompletados = 0;

				puntuaciones = new short[8];
				tiempos = new short[8];

				// Every level starts uncompleted (-1) with a time of 999 seconds, so any real time
				// recorded later beats it.
				for (int i = 0; i < 8; i++) {
					puntuaciones[i] = -1;
					tiempos[i] = 999;
				}

				// Abre el recordStore
				abrirRecordStore();

				// Lee la información guardada
				try {
					leerDatos();
				} catch (Exception ex) {
				}

				// Cierra el recordStore
				cerrarRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the store, creating it when absent; errors are dropped and rs keeps its old value.
	 */
	final static void abrirRecordStore() throws Exception {
		try {
			// Abre el recordStore; si no existe se crea
			rs = RecordStore.openRecordStore("NormandiaDa", true);
		} catch (Exception ex) {
		}
	}

	final static void cerrarRecordStore() throws Exception {
		try {
			// Cierra el recordStore
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Deletes the whole store, so the writes that follow get record ids from 1 again.
	 */
	final static void borrarRecordStore() throws Exception {
		try {
			// Se controla si existe algún recordStore antes de borrarlo
			if (RecordStore.listRecordStores() != null) {
				RecordStore.deleteRecordStore("NormandiaDa");
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes one group of settings per call, each value as decimal text. Callers run op 0 to 6 in
	 * order because leerDatos reads fixed ids: 1 sound, 2 to 4 keys, 5 mode, 6 saved level, 7 to
	 * 14 scores, 15 to 22 times.
	 */
	final static void guardarDatos(int op) throws Exception {
		switch (op) {
			// Se vacía el recordStore
			case 0:
				// Clearing then reopening restarts the numbering, so the following addRecord calls
				// land on ids 1 onwards.
				borrarRecordStore();
				abrirRecordStore();
				break;
			case 1:
				for (int i = 0; i < sonido.length; i++) {
					String str = (sonido[i]) ? (1 + "") : (0 + "");
					byte[] data = str.getBytes();
					rs.addRecord(data, 0, data.length);
				}
				break;
			case 2:
				String str = teclaDispara + "";
				byte[] data = str.getBytes();
				rs.addRecord(data, 0, data.length);
				str = teclaDerecha + "";
				data = str.getBytes();
				rs.addRecord(data, 0, data.length);
				str = teclaIzquierda + "";
				data = str.getBytes();
				rs.addRecord(data, 0, data.length);
				break;
			case 3:
				str = modoJuego + "";
				data = str.getBytes();
				rs.addRecord(data, 0, data.length);
				break;
			case 4:
				str = nivelGuardado + "";
				data = str.getBytes();
				rs.addRecord(data, 0, data.length);

				for (int i = 0; i < 8; i++) {
					str = puntuaciones[i] + "";
					data = str.getBytes();
					rs.addRecord(data, 0, data.length);
				}
				for (int i = 0; i < 8; i++) {
					str = tiempos[i] + "";
					data = str.getBytes();
					rs.addRecord(data, 0, data.length);
				}
				break;
			// Op 5 writes nothing; op 6 closes the store after the writes.
			case 5:
				break;
			case 6:
				// Cierra el recordStore
				cerrarRecordStore();
				break;
		}
	}

	/**
	 * Reads back what guardarDatos writes, parsing each record as decimal text; an absent or
	 * unparsable record throws and leaves the later fields untouched. The 400-byte buffer bounds
	 * any single record.
	 */
	final static void leerDatos() throws Exception {
		String str;
		int len;
		String recData;
		byte[] data = new byte[400];
		int i = 0;

		// Leer record para sonido
		for (i = 1; i <= 1; i++) {
			// Record 1 holds sound: text 1 means on, anything else off.
			len = rs.getRecord(i, data, 0);
			recData = new String(data, 0, len);
			if (Integer.parseInt(recData) == 1) {
				sonido[i - 1] = true;
			} else {
				sonido[i - 1] = false;
			}
		}

		// Records 2 to 4 are the fire, right and left keys, in the order guardarDatos(2) writes
		// them.
		len = rs.getRecord(2, data, 0);
		str = new String(data, 0, len);
		teclaDispara = (byte) Integer.parseInt(str);

		len = rs.getRecord(3, data, 0);
		str = new String(data, 0, len);
		teclaDerecha = (byte) Integer.parseInt(str);

		len = rs.getRecord(4, data, 0);
		str = new String(data, 0, len);
		teclaIzquierda = (byte) Integer.parseInt(str);

		len = rs.getRecord(5, data, 0);
		str = new String(data, 0, len);
		modoJuego = (byte) Integer.parseInt(str);
		modoJuego = 0;

		len = rs.getRecord(6, data, 0);
		str = new String(data, 0, len);
		nivelGuardado = (byte) Integer.parseInt(str);

		// Records 7 to 14 are the eight scores; each one other than -1 counts as a completed
		// level.
		for (i = 7; i < 15; i++) {
			len = rs.getRecord(i, data, 0);
			str = new String(data, 0, len);
			puntuaciones[i - 7] = (short) Integer.parseInt(str);
			if (puntuaciones[i - 7] != -1)
				nivelesCompletados++;
		}
		for (i = 15; i < 23; i++) {
			len = rs.getRecord(i, data, 0);
			str = new String(data, 0, len);
			tiempos[i - 15] = (short) Integer.parseInt(str);
		}
	}

	/**
	 * Pops the oldest queued key, or returns -10000 when the queue is empty. With [50, 53] queued
	 * it returns 50 and leaves [53] with totalTeclas 0.
	 */
	public static final int siguienteTecla() {
		if (totalTeclas < 0)
			return -10000;
		int result = teclas[0];
		// Se quita la cabeza de la cola
		for (int i = 0; i < totalTeclas; i++) {
			teclas[i] = teclas[i + 1];
		}
		totalTeclas--;
		return result;
	}

	/**
	 * Empties the queue and the held key, so a new screen does not react to presses made on the
	 * previous one.
	 */
	public static final void clearKeys() {
		for (int i = 0; i < teclas.length; i++) {
			teclas[i] = -10000;
		}
		teclaP = -10000;
		totalTeclas = -1;
	}

	/**
	 * Turns a MIDP game action into the keypad digit code the states test: UP (1) to '2' (50),
	 * LEFT (2) to '4' (52), RIGHT (5) to '6' (54), DOWN (6) to '8' (56), FIRE (8) to '5' (53);
	 * anything else gives -10000.
	 */
	public static final int mapearTeclas(int keyCode) {
		switch (keyCode) {
			case 1:
				return 50;
			case 2:
				return 52;
			case 5:
				return 54;
			case 6:
				return 56;
			case 8:
				return 53;
			default:
				return -10000;
		}
	}

	// Rutina para la captura de teclas
	public final void keyPressed(int keyCode) {
		// Codes of 35 and above, which include the keypad digits, are queued unchanged; lower
		// codes are normalised to -6, -7, a digit code or -10000.
		try {
			if (keyCode < 35) {
				switch (keyCode) {
					// For these codes a key with no game action becomes -7, and one with an action
					// becomes its mapped digit.
					case -22:
					case 22:
						if (getGameAction(keyCode) == 0) {
							keyCode = -7;
						} else {
							keyCode = mapearTeclas(getGameAction(keyCode));
						}
						break;
					case -21:
					case 21:
						if (getGameAction(keyCode) == 0) {
							keyCode = -6;
						} else {
							keyCode = mapearTeclas(getGameAction(keyCode));
						}
						break;
					// Here a FIRE game action becomes -7 rather than the select digit.
					case -4:
						if (getGameAction(keyCode) == 8) {
							keyCode = -7;
						} else {
							keyCode = mapearTeclas(getGameAction(keyCode));
						}
						break;
					case -6:
					case -7:
						break;
					// Likewise a FIRE action on this code becomes -6.
					case -1:
						if (getGameAction(keyCode) == 8) {
							keyCode = -6;
						} else {
							keyCode = mapearTeclas(getGameAction(keyCode));
						}
						break;
					// Any other low code goes through its game action, so one with no mapping
					// becomes -10000 and is still queued.
					default:
						keyCode = mapearTeclas(getGameAction(keyCode));
						break;
				}
			}
			// Guarda el código de la tecla en la variable teclaP.
			teclaP = keyCode;
			// Se agrega la tecla a teclas
			if (totalTeclas < 3) {
				// When four keys are already waiting, further presses are dropped from the queue,
				// though teclaP still records them.
				totalTeclas++;
				teclas[totalTeclas] = keyCode;
			}
		} catch (Exception e) {
		}
	}

	// Rutina para la liberación de teclas
	public final void keyReleased(int keyCode) {
		// Cambia el código de la tecla a -10000
		teclaP = -10000;
	}

	/**
	 * Reads the header of texts.bin: a count, then that many offsets measured from the end of the
	 * header; adding count * 4 + 4 makes them offsets from the file start. With three entries the
	 * header is 16 bytes, so a relative 0 becomes 16.
	 */
	final static void loadTextsFile() throws Exception {

		int i;

		InputStream is = "".getClass().getResourceAsStream("/res/texts.bin");

		textosTotal = readInt(is);
		offsetsTextos = new int[textosTotal];

		for (i = 0; i < textosTotal; i++) {
			offsetsTextos[i] = readInt(is) + (textosTotal * 4) + 4;
		}
		is.close();
	}

	/**
	 * Opens a fresh stream, skips to entry indice and reads up to the next offset, decoding the
	 * bytes as UTF-8. The next offset marks the end, so indice must be below textosTotal - 1.
	 */
	final static String loadText(int indice) throws Exception {
		// Aquí el stream está en el principio del archivo
		InputStream is = "".getClass().getResourceAsStream("/res/texts.bin");

		// Se mueve al indice correspondiente
		is.skip(offsetsTextos[indice]);

		// Numero de bytes a leer para obtener la cadena
		byte[] buffer = new byte[offsetsTextos[indice + 1] - offsetsTextos[indice]];

		// Se lee
		is.read(buffer);

		// Se cierra el stream
		is.close();

		// Se pasa el buffer leído al constructor de String junto con la
		// codificacion UTF8.
		return new String(buffer, "UTF-8");
	}

	/**
	 * Splits txt into '#'-terminated blocks, then cuts the first two blocks into '&'-terminated
	 * pages for dialogos[0] and dialogos[1]. Text after the last separator makes substring throw
	 * and ends that loop, so it is dropped: 'A&B&#C&#' gives {A, B} and {C}. Fewer than two blocks
	 * makes elementAt throw out of this method.
	 */
	final static void loadDialogs(String txt) {
		// Se crea un vector para guardar las cadenas
		Vector temporal = new Vector();

		// Se separa el texto por el caracter #
		try {
			String cadena = new String(txt);
			while (!cadena.equals("")) {
				temporal.addElement(new String(cadena.substring(0, cadena.indexOf("#"))));
				cadena = cadena.substring(cadena.indexOf("#") + "#".length(), cadena.length());
			}
		} catch (Exception ex) {
		}

		// Se reinicia el array de cadenas
		try {
			// The old arrays are released and collected before the new ones are built.
			dialogos = null;
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		dialogos = new String[2][];

		// Cada bloque se separa por el caracter &
		String cadena2 = new String((String) temporal.elementAt(0));
		Vector temporal2 = new Vector();
		try {
			while (!cadena2.equals("")) {
				temporal2.addElement(new String(cadena2.substring(0, cadena2
						.indexOf("&"))));
				cadena2 = cadena2.substring(cadena2.indexOf("&")
						+ "&".length(), cadena2.length());
			}
		} catch (Exception ex) {
		}
		dialogos[0] = new String[temporal2.size()];
		for (int j = 0; j < temporal2.size(); j++) {
			dialogos[0][j] = new String((String) temporal2.elementAt(j));
		}


		cadena2 = new String((String) temporal.elementAt(1));

		temporal2.removeAllElements();
		try {
			while (!cadena2.equals("")) {
				temporal2.addElement(new String(cadena2.substring(0, cadena2
						.indexOf("&"))));
				cadena2 = cadena2.substring(cadena2.indexOf("&") + "&".length(), cadena2.length());
			}
		} catch (Exception ex) {
		}
		dialogos[1] = new String[temporal2.size()];
		for (int j = 0; j < temporal2.size(); j++) {
			dialogos[1][j] = new String((String) temporal2.elementAt(j));
		}

	}

	/**
	 * Decodes a UTF-8 byte array from Texts: mode 0 reads generales, 1 mensajes, 2 nombresNiveles,
	 * 3 descripcionesNiveles and 5 menus with subindice as the second index. Any other mode, or a
	 * failed lookup, returns an empty string.
	 */
	final static String getText(int modo, int indice, int subindice, int extra) {
		String res = "";
		try {
			switch (modo) {
				case 0:
					res = new String(Texts.generales[indice], "UTF-8");
					break;
				case 1:
					res = new String(Texts.mensajes[indice], "UTF-8");
					break;
				case 2:
					res = new String(Texts.nombresNiveles[indice], "UTF-8");
					break;
				case 3:
					res = new String(Texts.descripcionesNiveles[indice], "UTF-8");
					break;
				case 5:
					res = new String(Texts.menus[indice][subindice], "UTF-8");
					break;
			}
		} catch (Exception ex) {
		}
		return res;
	}

	/**
	 * Big-endian 16-bit read; the short cast sign-extends, so bytes 0xFF 0xFE give -2.
	 */
	final static int readShort(InputStream is) throws IOException {
		int temp = 0;
		temp |= (is.read() << 8);
		temp |= (is.read());
		return (short) temp;
	}

	/**
	 * Big-endian 32-bit read of four bytes, high byte first.
	 */
	final static int readInt(InputStream is) throws IOException {
		int temp = 0;
		temp |= (is.read() << 24);
		temp |= (is.read() << 16);
		temp |= (is.read() << 8);
		temp |= (is.read());
		return temp;
	}

	/**
	 * Maps a character to its glyph index in the mode-4 and mode-5 fonts: A to N are 0 to 13, Ñ is
	 * 14, and the letters after N move up one, so O is 15 and Z is 26. Digits and punctuation have
	 * fixed slots and space is 48.
	 */
	final static int indiceLetra(char c) {
		int valor;
		switch (c) {
			case ' ':
				valor = 48;
				break;
			case 'Ñ':
				valor = 14;
				break;
			case ',':
				valor = 29;
				break;
			case '.':
				valor = 31;
				break;
			case ';':
				valor = 30;
				break;
			case ':':
				valor = 32;
				break;
			case '¡':
				valor = 46;
				break;
			case '!':
				valor = 47;
				break;
			case '¿':
				valor = 44;
				break;
			case '?':
				valor = 45;
				break;
			case '>':
				valor = 28;
				break;
			case '<':
				valor = 27;
				break;
			case '-':
				valor = 43;
				break;
			case '0':
				valor = 42;
				break;
			case '1':
				valor = 33;
				break;
			case '2':
				valor = 34;
				break;
			case '3':
				valor = 35;
				break;
			case '4':
				valor = 36;
				break;
			case '5':
				valor = 37;
				break;
			case '6':
				valor = 38;
				break;
			case '7':
				valor = 39;
				break;
			case '8':
				valor = 40;
				break;
			case '9':
				valor = 41;
				break;
			default:
				// Other characters fall back to their distance from 'A'; an index past the end of
				// a width table makes anchoLetra return 0.
				valor = c - 65;
				if (valor > 13)
					// para dejar sitio a la Ñ
					valor++;
		}
		return valor;
	}

	/**
	 * Glyph index for the mode-6 and mode-7 fonts: A to Z are 0 to 25 with no gap, digits 1 to 9
	 * are 26 to 34 and 0 is 35, Ñ is 36, and some punctuation shares a slot (',', '.', '¡' and '¿'
	 * are all 41).
	 */
	final static int indiceLetraAncha(char c) {
		int valor;

		switch (c) {
			case ' ':
				valor = 44;
				break;
			case 'Ñ':
				valor = 36;
				break;
			case ',':
				valor = 41;
				break;
			case '.':
				valor = 41;
				break;
			case ';':
				valor = 42;
				break;
			case ':':
				valor = 42;
				break;
			case '¡':
				valor = 41;
				break;
			case '!':
				valor = 38;
				break;
			case '¿':
				valor = 41;
				break;
			case '?':
				valor = 37;
				break;
			case '>':
				valor = 40;
				break;
			case '<':
				valor = 39;
				break;
			case '-':
				valor = 43;
				break;
			case '0':
				valor = 35;
				break;
			case '1':
				valor = 26;
				break;
			case '2':
				valor = 27;
				break;
			case '3':
				valor = 28;
				break;
			case '4':
				valor = 29;
				break;
			case '5':
				valor = 30;
				break;
			case '6':
				valor = 31;
				break;
			case '7':
				valor = 32;
				break;
			case '8':
				valor = 33;
				break;
			case '9':
				valor = 34;
				break;
			default:
				valor = c - 65;
		}
		return valor;
	}

	/**
	 * Looks up one glyph's width: modes 4 and 5 use the indiceLetra index, 6 and 7 the
	 * indiceLetraAncha index; an unknown mode gives 0, and an index outside the table is caught
	 * and also gives 0.
	 */
	final static int anchoLetra(char ch, int modo) {
		try {
			// Se comprueba el modo y se hace el cálculo
			int valor;
			switch (modo) {
				case 4:
					valor = anchoLetra2[indiceLetra(ch)];
					break;
				case 5:
					valor = anchoLetra1[indiceLetra(ch)];
					break;
				case 6:
					byte offset = (byte) indiceLetraAncha(ch);
					// Glyphs past index 39 in mode 6 take the width of index 39.
					if (offset > 39)
						offset = 39;
					valor = anchoLetra4[offset];
					break;
				case 7:
					valor = anchoLetra3[indiceLetraAncha(ch)];
					break;
				default:
					valor = 0;
			}
			return valor;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Sums the widths of the glyphs before this one, giving its x offset in a single-row strip; in
	 * mode 5 'C' (index 2) starts at 6 + 5 = 11. The index comes from indiceLetra whatever the
	 * mode.
	 */
	final static int offsetLetra(char ch, int modo) {
		// Suma los anchos de las letras anteriores en la imagen
		int valor = 0;
		int pos = indiceLetra(ch);
		switch (modo) {
			case 4:
				for (int i = 0; i < pos; i++) {
					valor += anchoLetra2[i];
				}
				break;
			case 5:
				for (int i = 0; i < pos; i++) {
					valor += anchoLetra1[i];
				}
				break;
			case 6:
				for (int i = 0; i < pos; i++) {
					valor += anchoLetra4[i];
				}
				break;
			case 7:
				for (int i = 0; i < pos; i++) {
					valor += anchoLetra3[i];
				}
				break;
		}
		return valor;
	}

	/**
	 * Total width of str in pixels using the glyph widths of modo; an empty string gives 0.
	 */
	final static int textWidth(String str, int modo) {
		int length = str.length();
		int valor = 0;

		for (int i = 0; i < length; i++) {
			valor += anchoLetra(str.charAt(i), modo);
		}

		return valor;
	}

	/**
	 * Width of texto in the small system font with gap pixels added for each character.
	 */
	final static int textWidthR(String texto, int gap) {
		int length = texto.length();
		int valor = 0;
		Font font = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		for (int i = 0; i < length; i++) {
			valor += gap + font.charWidth(texto.charAt(i));
		}

		return valor;
	}

	/**
	 * Draws texto with the mode-5 font and returns the left x actually used, which menus use to
	 * put the selection arrow 25 pixels before centred text. Centred 'AB' at 64 measures 6 + 5 =
	 * 11 and starts at 64 - 5 = 59.
	 */
	final static int drawText(Graphics gfx, String texto, int x, int y, int modo,
					   int alineamiento) {
		int offset = 0;

		int width = textWidth(texto, 5);

		// Se ajusta la x según el alineamiento
		switch (alineamiento) {
			case 1:// centrado
				x -= width >> 1;
				break;
			case 2:// a la derecha
				x -= width;
				break;
		}

		int lengthT = texto.length();

		// Each glyph is clipped out of the font image by drawTile and the pen advances by that
		// glyph's width.
		for (int i = 0; i < lengthT; i++) {

			char letra = texto.charAt(i);

			int ancho = anchoLetra(letra, 5);

			drawTile(gfx, 5, x + offset, y, indiceLetra(letra),
					ancho, offsetLetra(letra, 5));

			offset += ancho;
		}
		return x;
	}

	/**
	 * Word-wraps pal into lines no wider than anchoMaximo - 2 and draws each with drawText,
	 * returning the y just below the last line. Tipo 0 measures with mode 4 and steps 11 pixels
	 * per line, tipo 1 and 2 measure with mode 5 and step 8, and other values use mode 5 with a
	 * step of 11. Alignment 1 centres each line on x = 64. pal must not be empty, since its first
	 * character is read before any length check.
	 */
	final static short drawTextMultiline(Graphics gfx, String pal, int x, int y, int anchoMaximo,
						  int tipo, int alineacion) {
		char[] c = new char[1];
		int contador = 0;
		int anchoInicial = 0;
		String textoLinea = "";
		String textoAux = "";
		int modo = 5;
		int alto = 8;
		switch (tipo) {
			case 0:
				modo = 4;
				alto = 8;
				break;
			case 1:
			case 2:
				modo = 5;
				alto = 5;
				break;
			default:
				break;
		}
		anchoMaximo -= 2;
		switch (alineacion) {
			// centrado
			case 1:
				x = 64;
				break;
			default:
				break;
		}

		// Characters build textoLinea; widths are checked only when a space arrives, and textoAux
		// keeps the text that fitted at the previous space, which becomes the line drawn when the
		// next word overflows.
		do {
			anchoInicial = textWidth(textoLinea, modo);
			c[0] = pal.charAt(contador++);
			// Last character: flush what remains, splitting it once more if it is too wide, and
			// return y advanced past the final line.
			if (contador >= pal.length()) {
				if (anchoInicial > anchoMaximo) {
					if (textoAux.length() > 0) {
						drawText(gfx, textoAux, x, y, tipo, alineacion);
						y += alto + 3;
						drawText(gfx, textoLinea.substring(textoAux.length() + 1) + c[0]
										+ " ",
								x, y, tipo, alineacion);
					} else {
						textoAux = textoLinea + c[0];
						if (textoAux.lastIndexOf(' ') != -1) {
							drawText(gfx, textoAux.substring(0,
									textoAux.lastIndexOf(' ')),
									x, y,
									tipo, alineacion);
							y += alto + 3;
							drawText(
									gfx,
									textoAux.substring(
											textoAux.lastIndexOf(' ') + 1,
											textoAux.length()),
									x, y, tipo, alineacion);
						} else {
							drawText(gfx, textoAux, x, y, tipo, alineacion);
						}
					}
				} else {
					drawText(gfx, textoLinea + c[0], x, y, tipo, alineacion);
				}
				y += alto + 3;
				return (short) y;
			}

			// At a space after an overflowing word, the saved fitting text is drawn and the
			// overflowing word starts the next line; with nothing saved the line is broken at its
			// last space, or drawn whole if it has none.
			if (c[0] == ' ') {
				int anchoInter = textWidth(textoLinea, modo);
				if (anchoInter > anchoMaximo) {
					if (textoAux.length() > 0) {

						drawText(gfx, textoAux, x, y, tipo, alineacion);
						y += alto + 3;

						textoLinea = textoLinea.substring(textoAux.length() + 1)
								+ " ";
						textoAux = "";
					} else {
						if (textoLinea.lastIndexOf(' ') != -1) {
							drawText(gfx, textoLinea.substring(0,
									textoLinea.lastIndexOf(' ')),
									x, y, tipo, alineacion);
							y += alto + 3;
							textoLinea = textoLinea.substring(textoLinea
									.lastIndexOf(' ') + 1,
									textoLinea.length())
									+ " ";
							textWidthR(textoLinea, 0);

							textoAux = "";

						} else {
							drawText(gfx, textoLinea, x, y, tipo, alineacion);
							y += alto + 3;
							textoLinea = "";
							textoAux = "";
						}
					}
				} else {
					// The text so far fits, so it becomes the fallback break point before the
					// space is added.
					textoAux = textoLinea;
					textoLinea += " ";
				}
			} else {
				textoLinea += c[0];
			}
		} while (true);

	}

	/**
	 * Creates the 41-slot image cache with every slot empty; calling it again drops all cached
	 * images, which is how state 0 starts over.
	 */
	final static void cargarImagenes() throws Exception {
		int total = 41;

		// Se crea el array de imagenes
		imagenes = new Image[total];

		// Se recorre el array iniciando cada objeto
		for (int i = 0; i < total; i++) {
			imagenes[i] = null;
		}
	}

	/**
	 * Loads /res/im<imagen>.png into its slot, replacing whatever was there; an absent file
	 * throws.
	 */
	final static void cargarImagen(int imagen) throws Exception {
		imagenes[imagen] = Image.createImage("/res/im" + imagen + ".png");
	}

	/**
	 * Loads an image only if its slot is empty. Indices 8, 9, 29 and 31 to 35 return at once and
	 * are never loaded through here. A failure for image 26 propagates to the caller; failures for
	 * the others are printed and the slot stays null.
	 */
	final static void cargarImagenSiFalta(int imagen) throws Exception {

		if (imagen == 29) {
			return;
		}
		if (imagen == 31) {
			return;
		}
		if (imagen == 32) {
			return;
		}
		if (imagen == 8 || imagen == 9) {
			return;
		}
		if (imagen == 33) {
			return;
		}
		if (imagen == 34) {
			return;
		}
		if (imagen == 35) {
			return;
		}

		if (imagenes[imagen] == null) {

			switch (imagen) {
				case 26:
					cargarImagen(imagen);
					return;
			}

			try {
				cargarImagen(imagen);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drops the cached image and requests a collection, but only when the slot holds one.
	 */
	final static void liberarImagen(int imagen) {
		if (imagenes[imagen] != null) {
			imagenes[imagen] = null;

			System.gc();
		}
	}

	/**
	 * Draws cached image imagen at logical (x, y), shifted by the centring offset and clipped to
	 * the 128x160 area. Sheet images pick a frame with cuadro, where cuadro >> 2 chooses the
	 * column and cuadro % 4 the row. An empty slot draws nothing.
	 */
	final static void dibujarImagen(Graphics gfx, int imagen, int x, int y, int cuadro) {

		int xPantalla = x + translacionX;
		int yPantalla = y + translacionY;

		if (imagenes[imagen] == null) {
			return;
		}

		int cx;
		int cw;
		int cy;
		int ch;

		switch (imagen) {
			// Whole images centred on the logical screen; x and y shift them from that centre.
			case 0:
			case 1:
			case 36:
			case 38:
			case 39:
			case 40:
				// Imagen centrada en la pantalla
				gfx.setClip(translacionX, translacionY, 128, 160);
				gfx.drawImage(imagenes[imagen], xPantalla + 64 - (imagenes[imagen].getWidth() >> 1),
						yPantalla + 80 - (imagenes[imagen].getHeight() >> 1), 0);
				return;
			// 25x25 frames: cuadro 5 is column 1, row 1, so the sheet is drawn 25 pixels left and
			// 25 up and the clip shows only that cell. The edge tests trim the clip to the logical
			// screen.
			case 2:// flechas

				cx = xPantalla;
				cw = 25;
				cy = yPantalla;
				ch = 25;

				if (xPantalla < translacionX) {
					cx = translacionX;
					cw = 25 - (translacionX - xPantalla);
				}
				if (yPantalla < translacionY) {
					cy = translacionY;
					ch = 25 - (translacionY - yPantalla);
				}
				if (cx + cw > 128 + translacionX) {
					cw = 128 + translacionX - cx;
				}
				if (cy + ch > 160 + translacionY) {
					ch = 160 + translacionY - cy;
				}
				gfx.setClip(cx, cy, cw, ch);

				gfx.drawImage(imagenes[imagen], xPantalla - (cuadro >> 2) * 25, yPantalla
						- (cuadro % 4) * 25, 0);
				return;
			// Same frame scheme with 8x8 cells.
			case 3:

				cx = xPantalla;
				cw = 8;
				cy = yPantalla;
				ch = 8;

				if (xPantalla < translacionX) {
					cx = translacionX;
					cw = 8 - (translacionX - xPantalla);
				}
				if (yPantalla < translacionY) {
					cy = translacionY;
					ch = 8 - (translacionY - yPantalla);
				}
				if (cx + cw > 128 + translacionX) {
					cw = 128 + translacionX - cx;
				}
				if (cy + ch > 160 + translacionY) {
					ch = 160 + translacionY - cy;
				}
				gfx.setClip(cx, cy, cw, ch);

				gfx.drawImage(imagenes[imagen], xPantalla - (cuadro >> 2) * 8, yPantalla
						- (cuadro % 4) * 8, 0);
				return;
			// Strip of 14-pixel rows centred horizontally on the logical screen; cuadro picks the
			// row.
			case 8: {
				int px = xPantalla + (64 - (imagenes[imagen].getWidth() >> 1));
				cx = px;
				cw = 128;
				cy = yPantalla;
				ch = 14;

				if (px < translacionX) {
					cx = translacionX;
					cw = 128 - (translacionX - px);
				}
				if (yPantalla < translacionY) {
					cy = translacionY;
					ch = 14 - (translacionY - yPantalla);
				}
				if (cx + cw > 128 + translacionX) {
					cw = 128 + translacionX - cx;
				}
				if (cy + ch > 160 + translacionY) {
					ch = 160 + translacionY - cy;
				}

				gfx.setClip(cx, cy, cw, ch);
				gfx.drawImage(imagenes[imagen], px, yPantalla - cuadro * 14, 0);
				return;
			}
			case 9: {
				int px = xPantalla + (64 - (imagenes[imagen].getWidth() >> 1));
				cx = px;
				cw = 128;
				cy = yPantalla;
				ch = 14;

				if (px < translacionX) {
					cx = translacionX;
					cw = 128 - (translacionX - px);
				}
				if (yPantalla < translacionY) {
					cy = translacionY;
					ch = 14 - (translacionY - yPantalla);
				}
				if (cx + cw > 128 + translacionX) {
					cw = 128 + translacionX - cx;
				}
				if (cy + ch > 160 + translacionY) {
					ch = 160 + translacionY - cy;
				}

				gfx.setClip(cx, cy, cw, ch);
				gfx.drawImage(imagenes[imagen], px, yPantalla - cuadro * 14, 0);
				return;
			}
			// Drawn at (x, y) with only the logical-screen clip.
			case 10:
			case 11:
			case 31:
				gfx.setClip(translacionX, translacionY, 128, 160);
				gfx.drawImage(imagenes[imagen], xPantalla, yPantalla, 0);
				break;
			case 12:
			case 30:
			case 33:
			case 34:
			case 35:
				gfx.setClip(translacionX, translacionY, 128, 160);
				gfx.drawImage(imagenes[imagen], xPantalla, yPantalla, 0);
				return;
			// 16x16 tiles cut from a sheet with drawRegion; a cuadro of -1 makes the clip 32
			// pixels high.
			case 13:
			case 14:
			case 15:
			case 16:

				cx = xPantalla;
				cw = 16;
				cy = yPantalla;
				ch = cuadro == -1 ? 32 : 16;

				if (xPantalla < translacionX) {
					cx = translacionX;
					cw = 16 - (translacionX - xPantalla);
				}
				if (yPantalla < translacionY) {
					cy = translacionY;
					ch = ch - (translacionY - yPantalla);
				}
				if (cx + cw > 128 + translacionX) {
					cw = 128 + translacionX - cx;
				}
				if (cy + ch > 160 + translacionY) {
					ch = 160 + translacionY - cy;
				}

				gfx.setClip(cx, cy, cw, ch);

				gfx.drawRegion(imagenes[imagen], (cuadro >> 2) * 16, (cuadro % 4) * 16, 16,
						16, 0, xPantalla, yPantalla, 0);
				return;
			// 70x40 frames using the same column and row split of cuadro.
			case 29:

				cx = xPantalla;
				cw = 70;
				cy = yPantalla;
				ch = 40;

				if (xPantalla < translacionX) {
					cx = translacionX;
					cw = 70 - (translacionX - xPantalla);
				}
				if (yPantalla < translacionY) {
					cy = translacionY;
					ch = 40 - (translacionY - yPantalla);
				}
				if (cx + cw > 128 + translacionX) {
					cw = 128 + translacionX - cx;
				}
				if (cy + ch > 160 + translacionY) {
					ch = 160 + translacionY - cy;
				}

				gfx.setClip(cx, cy, cw, ch);

				gfx.drawImage(imagenes[imagen], xPantalla - (cuadro >> 2) * 70, yPantalla
						- (cuadro % 4) * 40, 0);
				return;
			// Full-width strip of 17-pixel rows, cuadro picking the row.
			case 32:

				cx = xPantalla;
				cw = 128;
				cy = yPantalla;
				ch = 17;

				if (xPantalla < translacionX) {
					cx = translacionX;
					cw = 128 - (translacionX - xPantalla);
				}
				if (yPantalla < translacionY) {
					cy = translacionY;
					ch = 17 - (translacionY - yPantalla);
				}
				if (cx + cw > 128 + translacionX) {
					cw = 128 + translacionX - cx;
				}
				if (cy + ch > 160 + translacionY) {
					ch = 160 + translacionY - cy;
				}

				gfx.setClip(cx, cy, cw, ch);

				gfx.drawImage(imagenes[imagen], xPantalla, yPantalla - cuadro * 17, 0);
				return;
			default:
				break;
		}

	}

	/**
	 * Draws a sprite region with its bottom-centre on (px, py), converting from world coordinates
	 * when enMundo is set. While the world's wave effect is on, even and odd indices move 3 pixels
	 * in opposite directions and swap each frame: index 2 on frame 0 is raised 3, index 3 lowered
	 * 3. The image slot must be loaded. Returns 1.
	 */
	final static byte dibujarSprite(Graphics gfx, byte indice, byte sprite, short px, short py,
						Point2D size, Point2D sourcePos, boolean enMundo) {

		// Si el punto está en coordenadas del mundo se pasa a pantalla, con
		// una oscilación vertical si el mundo la tiene activa
		Point2D punto;
		if (enMundo) {
			punto = toScreenAt(px, py + ((mundo.efectoOnda == 1) ? ((indice % 2 == 0) ? ((frame == 0) ? -3 : 3) : ((frame == 0) ? 3 : -3)) : 0));
		} else {
			punto = new Point2D(px, py);
		}

		punto.x += translacionX;
		punto.y += translacionY;

		gfx.drawRegion(imagenes[sprite], sourcePos.x, sourcePos.y,
				size.x, size.y, 0, punto.x - (size.x >> 1),
				punto.y - size.y, 0);
		return 1;
	}

	/**
	 * Mirrored form of dibujarSprite that also skips an empty image slot and sprites wholly
	 * outside the logical screen, returning 1 when drawn and 0 otherwise.
	 */
	final static byte dibujarSpriteVolteado(Graphics gfx, byte indice, byte sprite, short px, short py,
						 Point2D size, Point2D sourcePos, boolean enMundo) {
		Point2D punto;
		if (enMundo) {
			punto = toScreenAt(px, py + ((mundo.efectoOnda == 1) ? ((indice % 2 == 0) ? ((frame == 0) ? -3 : 3) : ((frame == 0) ? 3 : -3)) : 0));
		} else {
			punto = new Point2D(px, py);
		}

		punto.x += translacionX;
		punto.y += translacionY;

		int iX = punto.x - (size.x >> 1);
		int iW = size.x;
		int iY = punto.y - size.y;
		int iH = size.y;

		if (imagenes[sprite] == null) {
			return 0;
		}

		// Sólo se dibuja si está dentro de la zona visible
		if (iX + iW >= translacionX && iX <= 128 + translacionX
				&& iY + iH >= translacionY && iY <= 160 + translacionY) {
			gfx.drawRegion(imagenes[sprite], sourcePos.x, sourcePos.y,
					size.x, size.y, Sprite.TRANS_MIRROR, punto.x - (size.x >> 1),
					punto.y - size.y, 0);
			return 1;
		}
		return 0;
	}

	/**
	 * Draws one glyph of font image modo at logical (x, y) through a clip the size of the glyph,
	 * then restores the full logical-screen clip so later drawing is not cut.
	 */
	final static void drawTile(Graphics gfx, int modo, int x, int y,
							   int index, int ancho, int offset) {
		int xPantalla = x + translacionX;
		int yPantalla = y + translacionY;

		switch (modo) {
			// Mode 4: single-row strip 8 pixels high, the glyph found by its x offset.
			case 4:// fuente normal
				int cx = xPantalla;
				int cw = ancho;
				int cy = yPantalla;
				int ch = 8;

				if (cx < translacionX) {
					cx = translacionX;
					cw = ancho - (translacionX - xPantalla);
				}
				if (cy < translacionY) {
					cy = translacionY;
					ch = 8 - (translacionY - yPantalla);
				}
				if (cx + cw > 128 + translacionX) {
					cw = 128 + translacionX - cx;
				}
				if (cy + ch > 160 + translacionY) {
					ch = 160 + translacionY - cy;
				}

				gfx.setClip(cx, cy, cw, ch);

				gfx.drawImage(imagenes[modo], xPantalla - offset, yPantalla, 0);
				break;
			// Mode 5: glyphs in 6x5 cells stored in columns of 25, so index 30 is column 1, row 5
			// and the image is drawn 6 pixels left and 25 up. The clip width is the glyph's own
			// width, not the full cell.
			case 5:// fuente en rejilla de 6x5

				cx = xPantalla;
				cw = ancho;
				cy = yPantalla;
				ch = 5;

				if (cx < translacionX) {
					cx = translacionX;
					cw = ancho - (translacionX - xPantalla);
				}
				if (cy < translacionY) {
					cy = translacionY;
					ch = 5 - (translacionY - yPantalla);
				}
				if (cx + cw > 128 + translacionX) {
					cw = 128 + translacionX - cx;
				}
				if (cy + ch > 160 + translacionY) {
					ch = 160 + translacionY - cy;
				}

				gfx.setClip(cx, cy, cw, ch);

				int col = index / 25;
				int row = index % 25;
				gfx.drawImage(imagenes[modo], xPantalla - col * 6, yPantalla - row * 5, 0);
				break;

			default:
				break;

		}

		// Se resetea el clip para evitar conflictos con los demás objetos
		gfx.setClip(translacionX, translacionY, 128, 160);
	}

	/**
	 * Fills the whole real screen with the background colour, then draws image 1 centred when it
	 * is loaded.
	 */
	final static void dibujarFondo(Graphics gfx) {
		if (imagenes != null) {
			if (imagenes[1] != null) {
				gfx.setClip(0, 0, buffAncho, buffAlto);
				gfx.setColor(0x00828A86);
				gfx.fillRect(0, 0, buffAncho, buffAlto);
				dibujarImagen(gfx, 1, 0, 0, 0);
				return;
			}
		}
		gfx.setClip(0, 0, buffAncho, buffAlto);
		gfx.setColor(0x00828A86);
		gfx.fillRect(0, 0, buffAncho, buffAlto);
	}

	/**
	 * drawRect covers one pixel more than its height, so alto is reduced first to keep the border
	 * within the requested height.
	 */
	final static void dibujarCaja(Graphics gfx, int y, int alto, int x, int ancho) {
		alto -= 1;
		gfx.setClip(translacionX, translacionY, 128, 160);
		gfx.setColor(0x001D2124);
		gfx.fillRect(x + translacionX, y + translacionY, ancho, alto);
		gfx.setColor(0x00FFFFFF);
		gfx.drawRect(x + translacionX, y + translacionY, ancho, alto);
	}

	/**
	 * Places the pause icon 1 pixel from the bottom-left the first time; an icon 12 high lands at
	 * y = 147. If the image is not loaded the exception is dropped and the position stays -1, so
	 * placement is tried again on the next call.
	 */
	final static void dibujarBotonPausa(Graphics gfx) {
		try {
			if (yPausa == -1 && xPausa == -1) {
				yPausa = (short) (160 - imagenes[12].getHeight() - 1);
				xPausa = 1;
			}
			dibujarImagen(gfx, 12, xPausa, yPausa, -1);
		} catch (Exception ex) {
		}
	}

	/**
	 * Same lazy placement for the left button, using image 10.
	 */
	final static void dibujarBotonIzquierdo(Graphics gfx) {
		try {
			if (yIzquierdo == -1 && xIzquierdo == -1) {
				yIzquierdo = (short) (160 - imagenes[10].getHeight() - 1);
				xIzquierdo = 1;
			}
			dibujarImagen(gfx, 10, xIzquierdo, yIzquierdo, -1);
		} catch (Exception ex) {
		}
	}

	/**
	 * Right button placed 1 pixel in from the bottom-right corner of the logical screen.
	 */
	final static void dibujarBotonDerecho(Graphics gfx) {
		try {
			if (yDerecho == -1 && xDerecho == -1) {
				yDerecho = (short) (160 - imagenes[11].getHeight() - 1);
				xDerecho = (short) (128 - imagenes[11].getWidth() - 1);
			}
			dibujarImagen(gfx, 11, xDerecho, yDerecho, -1);
		} catch (Exception ex) {
		}
	}

	// Rutina para la pausa del juego
	public final void hideNotify() {
		// MIDP calls hideNotify when the canvas leaves the screen; during play this switches to
		// the pause screen and drops queued keys.
		try {
			if (estado == 14) {
				forzar = true;
				changeState((byte) 9);
				clearKeys();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * All screen logic runs inside paint; exceptions are printed so a failure in one state does
	 * not escape the paint call.
	 */
	public final void paint(Graphics gfx) {
		try {
			estadoCAF(gfx, repetir);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates a MIDI player for /res/s<cancion>.mid, prefetches it and records it as loaded; it is
	 * not started here. The listener is actual, so the constructor must have run.
	 */
	final static void playSong(int cancion) throws Exception {
		song = Manager.createPlayer("m".getClass().getResourceAsStream(
				"/res/s" + cancion + ".mid"), "audio/midi");
		song.setLoopCount(1);
		song.prefetch();
		song.addPlayerListener(actual);
		musicaCargada = (byte) cancion;
	}

	/**
	 * Stops and closes the current one-off player if there is one, then requests a collection.
	 */
	final static void stopSong(int cancion) throws Exception {
		// Si la música existe
		if (song != null) {

			// La detiene, libera los recursos y el propio objeto
			song.stop();
			song.close();
			song = null;

			// Fuerza el garbage collector para que libere la memoria
			System.gc();
		}
	}

	/**
	 * Starts track cancion when sound is on. Cues 1, 2, 3, 12 and 13, and any cue while a level
	 * track (14 to 19) is current, clear the playing flag so they restart; otherwise a new cue
	 * waits until playerUpdate reports the current one stopped. A different track replaces the
	 * player; the same track stops it and the preloaded players, then starts again. Failures are
	 * dropped.
	 */
	final static void ponerMusica(int cancion) {
		try {
			// Sólo si el sonido está activado
			if (sonido[0]) {
				if (cancion == 12 || cancion == 13 || cancion == 2
						|| cancion == 3 || cancion == 1
						|| (musicaActual >= 14 && musicaActual <= 19)) {
					musicaSonando = 0;
				}

				if (musicaSonando == 0) {
					if (musicaCargada != cancion) {
						stopSong(-1);
						playSong(cancion);
					} else {
						song.stop();
						stopAllSongs();
					}
					song.start();

					musicaActual = (byte) cancion;
					musicaSonando = 1;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Player callback: once any player stops or ends, the playing flag is cleared so another track
	 * may start.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA) {
			musicaSonando = 0;
		}
	}

	/**
	 * Preloads tracks 14 to 19 into musicas[0] to musicas[5], so playMusic only has to start them;
	 * a failure leaves the later slots unset.
	 */
	final static void loadAllMusics() {
		try {

			musicas = new Player[6];

			musicas[0] = Manager.createPlayer("m".getClass()
					.getResourceAsStream("/res/s14.mid"),
					"audio/midi");
			musicas[0].setLoopCount(1);
			musicas[0].prefetch();
			musicas[0].addPlayerListener(actual);

			musicas[1] = Manager.createPlayer("m".getClass()
					.getResourceAsStream("/res/s15.mid"),
					"audio/midi");
			musicas[1].setLoopCount(1);
			musicas[1].prefetch();
			musicas[1].addPlayerListener(actual);

			musicas[2] = Manager.createPlayer("m".getClass()
					.getResourceAsStream("/res/s16.mid"),
					"audio/midi");
			musicas[2].setLoopCount(1);
			musicas[2].prefetch();
			musicas[2].addPlayerListener(actual);

			musicas[3] = Manager.createPlayer("m".getClass()
					.getResourceAsStream("/res/s17.mid"),
					"audio/midi");
			musicas[3].setLoopCount(1);
			musicas[3].prefetch();
			musicas[3].addPlayerListener(actual);

			musicas[4] = Manager.createPlayer("m".getClass()
					.getResourceAsStream("/res/s18.mid"),
					"audio/midi");
			musicas[4].setLoopCount(1);
			musicas[4].prefetch();
			musicas[4].addPlayerListener(actual);

			musicas[5] = Manager.createPlayer("m".getClass()
					.getResourceAsStream("/res/s19.mid"),
					"audio/midi");
			musicas[5].setLoopCount(1);
			musicas[5].prefetch();
			musicas[5].addPlayerListener(actual);

		} catch (Exception e) {
		}
	}

	/**
	 * Stops each preloaded player.
	 */
	final static void stopAllSongs() throws Exception {

		for (int i = 0; i < musicas.length; i++) {
			musicas[i].stop();
		}
	}

	/**
	 * Stops, closes and releases each preloaded player, then drops the array and requests a
	 * collection.
	 */
	final static void destroyAllSongs() {
		try {
			// Si el array de música no es null, se procede a limpiarlo
			if (musicas != null) {

				// Se recorre el array de objetos Player
				for (int i = 0; i < musicas.length; i++) {

					// Se detiene, se cierra y se borra
					musicas[i].stop();
					musicas[i].close();
					musicas[i] = null;
				}

				// El objeto ya puede borrarse
				musicas = null;

				// Se fuerza el garbage collector
				System.gc();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Starts preloaded track numeroMusica, where 14 to 19 map to musicas[0] to musicas[5], when
	 * sound is on and nothing is playing, and marks it as playing.
	 */
	final static void playMusic(int numeroMusica) {
		if (sonido[0] && musicaSonando == 0) {
			try {
				switch (numeroMusica) {
					case 14:
						musicas[0].start();
						break;
					case 15:
						musicas[1].start();
						break;
					case 16:
						musicas[2].start();
						break;
					case 17:
						musicas[3].start();
						break;
					case 18:
						musicas[4].start();
						break;
					case 19:
						musicas[5].start();
						break;
				}
				musicaActual = (byte) numeroMusica;
				musicaSonando = 1;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Maps a percentage score to a rank label from menu 16: below 40 entry 4, below 60 entry 5,
	 * below 70 entry 6, below 80 entry 7, below 100 entry 8, and 100 or more entry 9. A score of
	 * 65 gets entry 6.
	 */
	final static String rank(int pun, int tiempo) {
		// Devuelve el rango según la puntuación
		String rango;
		if (pun < 40) {
			rango = getText(5, 16, 4, -1);
		} else if (pun < 60) {
			rango = getText(5, 16, 5, -1);
		} else if (pun < 70) {
			rango = getText(5, 16, 6, -1);
		} else if (pun < 80) {
			rango = getText(5, 16, 7, -1);
		} else if (pun < 95) {
			rango = getText(5, 16, 8, -1);
		} else if (pun < 100) {
			rango = getText(5, 16, 8, -1);
		} else {
			rango = getText(5, 16, 9, -1);
		}

		return rango;
	}

	/**
	 * Reads one map layer: a skipped first byte, one block count per row for limite rows, then for
	 * each block two big-endian ints kept as shorts for its coordinates and two property bytes.
	 * The row arrays of dataMapa, coordMapa and extraMapa for numMapa must already be allocated
	 * large enough.
	 */
	final static void loadMapInfo(String fichero, int numMapa, int limite)
			throws IOException {
		// Se obtiene el stream que lee el archivo
		InputStream is = fichero.getClass().getResourceAsStream(fichero);

		// Se salta el primer byte
		is.read();

		// Número de bloques de cada fila
		for (int i = 0; i < limite; i++) {
			dataMapa[numMapa][i] = (byte) (is.read() & 0xFF);
		}

		// De cada uno de los bloques se leen
		// sus coordenadas y sus propiedades
		for (int y = 0; y < limite; y++) {
			for (int x = 0; x < dataMapa[numMapa][y]; x++) {
				coordMapa[numMapa][y][x][0] = (short) readInt(is);
				coordMapa[numMapa][y][x][1] = (short) readInt(is);
				extraMapa[numMapa][y][x][0] = (byte) (is.read() & 0xFF);
				extraMapa[numMapa][y][x][1] = (byte) (is.read() & 0xFF);
			}
		}

		is.close();
	}

	/**
	 * Switches screens: remembers the old state for volverEstado, sets step 0 so the next
	 * estadoCAF call runs the new state's step 1, resets the cursor and forces a redraw.
	 */
	final static void changeState(byte nuevoEstado) {
		forzar = true;
		estadoAntes = estado;
		estado = nuevoEstado;
		estadoCAF = 0;
		opcionActual = 0;
	}

	/**
	 * Returns to estadoAntes without updating it, so only one level of return is kept: going from
	 * state 1 to 5 and back lands on 1.
	 */
	final static void volverEstado() {
		forzar = true;
		estado = estadoAntes;
		estadoCAF = 0;
		opcionActual = 0;
	}

	/**
	 * Resets the loading bar so the next drawBar call starts it empty.
	 */
	final static void reiniciarBarra() {
		progresoBarra = 0;
		pasoBarra = -1;
		anchoBarra = -1;
	}

	/**
	 * Draws the loading bar and adds one step per call. The step is 108 / pasos, so pasos 8 gives
	 * 13 per call and 104 after eight calls, filled 3 pixels narrower inside the 108-wide frame.
	 */
	final static void drawBar(Graphics gfx, int pasos, int bloque, boolean conFondo, String texto) {
		try {
			gfx.setClip(0, 0, buffAncho, buffAlto);

			// Se inicia la barra si no lo estaba
			if (anchoBarra == -1 && pasoBarra == -1 || anchoBarra < 0) {
				progresoBarra = 0;
				anchoBarra = 108;
				pasoBarra = (short) (anchoBarra / pasos);
			}

			if (conFondo) {
				gfx.setColor(0x00828A86);
				gfx.fillRect(0, 0, buffAncho, buffAlto);
			}

			// On state 0's first step the label uses the system font, since the mode-5 font image
			// is only loaded in that state's step 2.
			if (estado == 0 && estadoCAF == 1) {
				gfx.setColor(0x00FFFFFF);
				gfx.drawString(texto, translacionX + 64 - 20, translacionY + 120,
						Graphics.TOP | Graphics.LEFT);
			} else {
				drawText(gfx, texto, 64, 120, 0, 1);
			}

			gfx.setColor(0x001D2124);
			gfx.drawRect(10 + translacionX, 140 + translacionY, 108, 10);
			progresoBarra += pasoBarra;
			gfx.fillRect(12 + translacionX, 143 + translacionY, progresoBarra - 3, 5);
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws a menu bar of ancho x alto at logical (x, y) and returns the vertical offset that
	 * centres 5-pixel text in it: with alto 14 the offset is (14 - 5) / 2 = 4, rounded up to 5.
	 * Passing colour 0x001D4264 draws no background, and menus pass it for unselected rows.
	 */
	final static int dibujarOpcion(Graphics gfx, String texto, int modo, int alineacion, int tamano,
					   int seleccion, int color, int ancho, int alto, int x, int y, boolean flechas) {
		gfx.setClip(translacionX, translacionY, 128, 160);

		// Fondo de opción (salvo con el color sin fondo)
		if (color != 0x001D4264) {
			gfx.setColor(color);
			gfx.fillRect(translacionX + x, translacionY + y, ancho, alto);
			gfx.setColor(0x00000000);
			gfx.drawRect(translacionX + x, translacionY + y, ancho, alto);
		}

		// Se calcula el desplazamiento vertical del texto
		int maximo = (alto - 5) / 2;
		if ((alto - 5) % 2 == 1) {
			maximo++;
		}

		// Se dibuja el texto a la izquierda, centrado o a la derecha
		if (texto.length() > 0) {
			switch (alineacion) {
				case 0:
					drawText(gfx, texto, x, y + maximo, 2, alineacion);
					break;
				case 1:
					// Centring uses (x + ancho) / 2, which is 64 for the full-width bar at x 0
					// that callers use.
					drawText(gfx, texto, (x + ancho) / 2, y + maximo, 2, alineacion);
					break;
				case 2:
					drawText(gfx, texto, x + ancho, y + maximo, 2, alineacion);
					break;
				default:
					break;
			}
		}

		// Se dibujan las flechas a los lados
		if (flechas) {
			// Without the arrow image the arrows fall back to '<' and '>' glyphs.
			if (imagenes[2] == null) {
				drawText(gfx, "<", x + 4, y + maximo, 2, -1);
				drawText(gfx, ">", x + ancho - 10, y + maximo, 2, -1);
			} else {
				short medioopcion = (short) (alto / 2);
				if (alto % 2 == 1) {
					medioopcion++;
				}

				// Centres the 25-pixel arrow frames on the bar: for alto 14 the half height rounds
				// to 7, so the frames start 6 pixels above the bar.
				short flechaMedioY = (short) (medioopcion - 12 - 1);

				dibujarImagen(gfx, 2, x, y + flechaMedioY, 3);
				dibujarImagen(gfx, 2, x + ancho - 25, y + flechaMedioY, 2);
			}
		}

		return maximo;
	}

	/**
	 * Frees everything before the game exits: menu and map images, the map, the remaining loose
	 * images and the preloaded music.
	 */
	final static void removeAll() {
		removeMenuImages();
		desactivarMapa(true);
		liberarImagen(2);
		liberarImagen(8);
		liberarImagen(9);
		liberarImagen(32);
		liberarImagen(4);
		liberarImagen(5);
		destroyAllSongs();
	}

	/**
	 * Frees the images only the menus need, before a level loads.
	 */
	final static void removeMenuImages() {
		liberarImagen(0);
		liberarImagen(1);
		liberarImagen(29);
		liberarImagen(2);
		liberarImagen(8);
		liberarImagen(9);
	}

	final static void desactivarMapa(boolean todo) {
		try {
			if (mundo != null) {
				mundo.destruir();
				mundo = null;
			}
		} catch (Exception ex) {
		}

		try {
			for (int i = 13; i < 36; i++) {
				if (todo) {
					liberarImagen(i);
				} else {
					switch (i) {
						case 17:
						case 24:
						case 25:
						case 27:
						case 28:
						case 30:
						case 32:
						case 35:
							break;
						default:
							liberarImagen(i);
					}
				}
			}
		} catch (Exception ex) {
		}

		try {

			if (dataMapa != null) {
				for (int i = 0; i < 28; i++) {
					if (todo) {
						if (dataMapa[i] != null) {
							dataMapa[i] = null;
							extraMapa[i] = null;
							coordMapa[i] = null;
						}
					} else {
						switch (i) {
							case 0:
							case 9:
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
							case 15:
							case 16:
							case 17:
							case 22:
							case 23:
							case 24:
							case 25:
							case 26:
							case 27:
								break;
							default:
								if (dataMapa[i] != null) {
									dataMapa[i] = null;
									extraMapa[i] = null;
									coordMapa[i] = null;
								}
								break;
						}
					}
				}
			}

			if (todo) {
				if (dataMapa != null) {
					dataMapa = null;
				}
				if (extraMapa != null) {
					extraMapa = null;
				}
				if (coordMapa != null) {
					coordMapa = null;
				}
			}
		} catch (Exception ex) {
		}

		System.gc();
	}

	// Rutinas del estado principal
	public final static void estadoCAF(Graphics gfx, boolean repintar) throws Exception {
		// Contador
		if (estadoCAF < 10) {
			// Steps advance by one per call only up to 10; state 1 counts on past 10 itself for
			// its idle timer.
			estadoCAF++;
		}

		// Each case handles input or one loading step, then draws only if repintar and forzar are
		// both set; changeState is followed by a return so the new state starts on the next call.
		switch (estado) {
			// State 0 loads one piece per frame so the bar can redraw between steps. estadoAntes
			// -1 means first launch; any other value means the game came back here and must tear
			// down the level and save.
			case 0:
				// Se prepara el juego
				switch (estadoCAF) {
					case 1:
						reiniciarBarra();
						forzar = true;
						break;
					case 2:
						forzar = true;
						if (estadoAntes != -1) {
							// Destruye todo al volver del juego
							desactivarMapa(true);
						}

						// A new cache array drops every image, so the following steps load what
						// the menus need again; image 5 is the mode-5 font that drawTile reads.
						cargarImagenes();

						cargarImagenSiFalta(5);

						// guardarDatos ops 0 to 6 are spread over steps 2 to 5 in order, matching
						// the record ids leerDatos expects.
						if (estadoAntes != -1) {
							guardarDatos(0);
						}
						break;
					case 3:
						if (estadoAntes == -1) {
							// Cuando empieza
							loadTextsFile();
						} else {
							guardarDatos(1);
							guardarDatos(2);
						}
						forzar = true;
						break;
					case 4:
						if (estadoAntes != -1) {
							guardarDatos(3);
							guardarDatos(4);
						}
						forzar = true;
						break;
					case 5:
						if (estadoAntes == -1) {
							// Cuando empieza
							cargarImagenSiFalta(0);
						} else {
							guardarDatos(5);
							guardarDatos(6);
						}

						cargarImagenSiFalta(2);
						cargarImagenSiFalta(10);
						cargarImagenSiFalta(11);
						cargarImagenSiFalta(12);
						cargarImagenSiFalta(29);

						forzar = true;
						break;
					// On first launch the logo drawn at step 5 stays up during this 2 s pause,
					// then music is preloaded and the logo freed.
					case 6:
						if (estadoAntes == -1) {
							// Cuando empieza
							try {
								Thread.sleep(2000);
							} catch (Exception excep) {
							}
							loadAllMusics();
							liberarImagen(0);
						}

						cargarImagenSiFalta(1);
						// Reads the store only the first time, while sonido is still null.
						cargarDatos();
						forzar = true;
						break;
					case 7:
						if (estadoAntes == -1) {
							// Cuando empieza
							try {
								Thread.sleep(2000);
							} catch (Exception excep) {
							}
						}
						// The cursor starts on the second answer; on a return visit this step goes
						// straight to the main menu.
						opcionActual = 1;

						if (estadoAntes == -1) {
							forzar = true;
						} else {
							changeState((byte) 1);
							return;
						}
						break;
					// Sound question: confirming with option 0 turns sound on, any other option
					// turns it off.
					default:
						// Pregunta por el sonido
						switch (siguienteTecla()) {
							case -6:
							case 8:
							case 53:
								if (opcionActual == 0) {
									sonido[0] = true;
								} else {
									sonido[0] = false;
								}
								changeState((byte) 1);
								return;
							case 1:
							case 2:
							case 50:
							case 52:
								opcionActual = 0;
								forzar = true;
								break;
							case 5:
							case 6:
							case 54:
							case 56:
								opcionActual = 1;
								forzar = true;
								break;
						}
						break;
				}

				if (repintar && forzar) {
					forzar = false;
					switch (estadoCAF) {
						case 1:
						case 2:
						case 3:
						case 4:
							// Steps 1 to 4 draw the bar, sized for eight steps.
							drawBar(gfx, 8, 0, true, getText(1, 2, -1, -1));
							break;
						case 5:
							if (estadoAntes == -1) {
								// Al principio se muestra el logo
								gfx.setClip(0, 0, buffAncho, buffAlto);
								gfx.setColor(0x00FFFFFF);
								gfx.fillRect(0, 0, buffAncho, buffAlto);
								dibujarImagen(gfx, 0, 0, 0, 0);
							} else {
								drawBar(gfx, 8, 0, true, getText(1, 2, -1, -1));
							}
							break;
						case 6:
							gfx.setColor(0);
							gfx.fillRect(0, 0, buffAncho, buffAlto);
							dibujarImagen(gfx, 1, 0, 0, 0);
							break;
						// From step 7 on the question is drawn: a title bar and two rows, the
						// selected one filled and marked by arrow frame 5 just left of its centred
						// text.
						default: {
							// Fondo
							dibujarFondo(gfx);
							dibujarOpcion(gfx, getText(5, 0, 0, -1), 2, 1, 9, 0, 0x00474C45,
									128, 14, 0, 45, true);

							int offset = dibujarOpcion(gfx, "", 0, -1, 8,
									opcionActual == 0 ? 2 : 1,
									opcionActual == 0 ? 0x00BFBFBF : 0x001D4264,
									128, 14, 0, 59, false);
							int xTexto = drawText(gfx, getText(5, 0, 1, -1), 64, 59 + offset, 0, 1);
							if (opcionActual == 0) {
								dibujarImagen(gfx, 2, xTexto - 25, 54, 5);
							}

							offset = dibujarOpcion(gfx, "", 0, -1, 8,
									opcionActual == 1 ? 2 : 1,
									opcionActual == 1 ? 0x00BFBFBF : 0x001D4264,
									128, 14, 0, 73, false);
							xTexto = drawText(gfx, getText(5, 0, 2, -1), 64, 73 + offset, 0, 1);
							if (opcionActual == 1) {
								dibujarImagen(gfx, 2, xTexto - 25, 68, 5);
							}
							break;
						}
					}
				}
				break;

			// Main menu with five options leading to states 2, 4, 5, 6 and 7; the back key -7 also
			// goes to the exit confirmation.
			case 1:
				// Menú principal (0 = Nueva partida, 1 = Opciones, 2, 3, 4 = Salir)
				if (estadoCAF == 1) {
					cargarImagenSiFalta(1);
					cargarImagenSiFalta(2);
					ponerMusica(1);
					opcionActual = 0;
					forzar = true;
				} else {
					// Idle timer: past 10 the counter climbs once per frame, so at the nominal 80
					// ms tick the menu idles after 90 frames (about 7 s) and restarts its music at
					// 160.
					if (estadoCAF >= 10) {
						estadoCAF++;
					}
					if (estadoCAF >= 100) {
						forzar = true;

						if (estadoCAF == 160) {
							ponerMusica(1);
						}
						// While idling, a key only wakes the menu by setting the counter back to
						// 10 and is not taken as a choice.
						if (siguienteTecla() != -10000) {
							estadoCAF = 10;
						}
					} else {
						switch (siguienteTecla()) {
							case -7:
								changeState((byte) 7);
								return;
							case -6:
							case 8:
							case 53:
								ponerMusica(3);
								switch (opcionActual) {
									case 0:
										changeState((byte) 2);
										return;
									case 1:
										changeState((byte) 4);
										return;
									case 2:
										changeState((byte) 5);
										return;
									case 3:
										changeState((byte) 6);
										return;
									case 4:
										changeState((byte) 7);
										return;
								}
								break;
							case 1:
							case 2:
							case 50:
							case 52:
								ponerMusica(2);
								// Up or left wraps from the first option to the last.
								opcionActual--;
								if (opcionActual < 0)
									opcionActual = 4;
								forzar = true;
								break;
							case 5:
							case 6:
							case 54:
							case 56:
								ponerMusica(2);
								opcionActual++;
								if (opcionActual >= 5) {
									opcionActual = 0;
								}
								forzar = true;
								break;
						}
					}
				}

				if (repintar && forzar) {
					forzar = false;
					dibujarFondo(gfx);

					dibujarOpcion(gfx, getText(1, 5, -1, -1), 0, 1, 8, 0, 0x00474C45,
							128, 14, 0, 0, false);

					// The selected option's name sits above the bottom buttons, 4 pixels clear of
					// image 10's height.
					dibujarOpcion(gfx, getText(5, 1, opcionActual + 1, -1), 0, 1, 8, 2, 0x00BFBFBF,
							128, 14, 0, 146 - imagenes[10].getHeight() - 4, true);

					int cuadroOpcion;

					// Each option shows its own frame of image 2 as an icon.
					switch (opcionActual) {
						case 0:
							cuadroOpcion = 5;
							break;
						case 1:
							cuadroOpcion = 9;
							break;
						case 2:
							cuadroOpcion = 6;
							break;
						case 3:
							cuadroOpcion = 7;
							break;
						default:
							cuadroOpcion = 8;
							break;
					}

					dibujarImagen(gfx, 2, 52, 64, cuadroOpcion);
				}
				break;

			// Two-option submenu: 0 goes to state 3, 1 to the level list in state 11; back returns
			// to the main menu.
			case 2:
				if (estadoCAF == 1) {
					opcionActual = 0;
					forzar = true;
				} else {
					switch (siguienteTecla()) {
						case -7:
							changeState((byte) 1);
							return;
						case -6:
						case 8:
						case 53:
							ponerMusica(3);
							switch (opcionActual) {
								case 0:
									changeState((byte) 3);
									return;
								case 1:
									changeState((byte) 11);
									return;
							}
							break;
						case 1:
						case 2:
						case 50:
						case 52:
							ponerMusica(2);
							opcionActual--;
							if (opcionActual < 0)
								opcionActual = 1;
							forzar = true;
							break;
						case 5:
						case 6:
						case 54:
						case 56:
							ponerMusica(2);
							opcionActual++;
							if (opcionActual >= 2) {
								opcionActual = 0;
							}
							forzar = true;
							break;
					}
				}

				if (repintar && forzar) {
					forzar = false;

					// Fondo
					dibujarFondo(gfx);
					dibujarOpcion(gfx, getText(5, 2, 0, -1), 2, 1, 9, 0, 0, 128, 14, 0, 38, true);

					int offset = dibujarOpcion(gfx, "", 0, -1, 8,
							opcionActual == 0 ? 2 : 1,
							opcionActual == 0 ? 0x00BFBFBF : 0x001D4264,
							128, 14, 0, 52, false);
					int xTexto = drawText(gfx, getText(5, 2, 1, -1), 64, 52 + offset, 0, 1);
					if (opcionActual == 0) {
						dibujarImagen(gfx, 2, xTexto - 25, 47, 5);
					}

					offset = dibujarOpcion(gfx, "", 0, -1, 8,
							opcionActual == 1 ? 2 : 1,
							opcionActual == 1 ? 0x00BFBFBF : 0x001D4264,
							128, 14, 0, 66, false);
					xTexto = drawText(gfx, getText(5, 2, 2, -1), 64, 66 + offset, 0, 1);
					if (opcionActual == 1) {
						dibujarImagen(gfx, 2, xTexto - 25, 61, 5);
					}
				}
				break;

			// Continue-or-start screen; with no progress in mode 0 only the first row is shown and
			// the cursor is pinned to it.
			case 3:
				switch (estadoCAF) {
					case 1:
						reiniciarBarra();
						forzar = true;
						break;
					case 2:
						// Sin partida guardada sólo se muestra la primera opción
						opcionActual = 1;
						// The cursor starts on continue (1); no progress means mode 0, saved level
						// 0 and level 0 never completed, which forces it to 0.
						if (modoJuego == 0 && nivelGuardado == 0 && puntuaciones[0] == -1) {
							opcionActual = 0;
						}
						forzar = true;
						break;
					default:
						switch (siguienteTecla()) {
							case -7:
								changeState((byte) 2);
								return;
							case -6:
							case 8:
							case 53:
								ponerMusica(3);
								// Row 0 starts the intro pages in state 10; row 1 continues from
								// the level after the saved one.
								if (opcionActual == 0) {
									changeState((byte) 10);
									return;
								}
								if (modoJuego == 0) {
									// Continue starts after the saved level, so a saved 2 starts
									// level 3; after the last of the 8 it starts again at the first.
									siguienteNivel = (byte) ((nivelGuardado + 1) % 8);
								} else {
									siguienteNivel = (byte) ((nivelGuardadoB + 1) % 8);
								}
								// A siguienteNivel other than -1 makes the results screen advance
								// to the following level.
								nivel = siguienteNivel;
								changeState((byte) 13);
								return;
							case 1:
							case 2:
							case 50:
							case 52:
								ponerMusica(2);
								opcionActual--;
								if (opcionActual < 0) {
									opcionActual = 1;
								}
								if (modoJuego == 0 && nivelGuardado == 0 && puntuaciones[0] == -1) {
									opcionActual = 0;
								}
								forzar = true;
								break;
							case 5:
							case 6:
							case 54:
							case 56:
								ponerMusica(2);
								opcionActual++;
								if (opcionActual > 1) {
									opcionActual = 0;
								}
								if (modoJuego == 0 && nivelGuardado == 0 && puntuaciones[0] == -1) {
									opcionActual = 0;
								}
								forzar = true;
								break;
						}
						break;
				}

				if (repintar && forzar) {
					forzar = false;

					switch (estadoCAF) {
						case 1:
							drawBar(gfx, 2, 0, true, getText(1, 2, -1, -1));
							break;
						default: {
							dibujarFondo(gfx);
							dibujarOpcion(gfx, getText(5, 3, 0, -1), 2, 1, 9, 0, 0, 128, 14, 0, 45, true);

							int offset = dibujarOpcion(gfx, "", 0, -1, 8,
									opcionActual == 0 ? 2 : 1,
									opcionActual == 0 ? 0x00BFBFBF : 0x001D4264,
									128, 14, 0, 59, false);
							drawText(gfx, getText(5, 3, 1, -1), 21, 59 + offset, 0, -1);
							if (opcionActual == 0) {
								dibujarImagen(gfx, 2, 0, 54, 5);
							}

							if (modoJuego == 0 && nivelGuardado == 0 && puntuaciones[0] == -1) {
								opcionActual = 0;
							} else {
								offset = dibujarOpcion(gfx, "", 0, -1, 8,
										opcionActual == 1 ? 2 : 1,
										opcionActual == 1 ? 0x00BFBFBF : 0x001D4264,
										128, 14, 0, 73, false);
								drawText(gfx, getText(5, 3, 2, -1), 21, 73 + offset, 0, -1);
								if (opcionActual == 1) {
									dibujarImagen(gfx, 2, 0, 68, 5);
								}
							}
							break;
						}
					}
				}
				break;

			// Options screen; rows 0 and 2 are drawn and the cursor steps over row 1 in both
			// directions.
			case 4:
				// Opciones
				if (estadoCAF == 1) {
					forzar = true;
				} else {
					switch (siguienteTecla()) {
						case -7:
							// Se vuelve al menú principal o a la pausa del juego
							if (mundo == null) {
								changeState((byte) 1);
								return;
							}
							changeState((byte) 9);
							return;
						case -6:
						case 8:
						case 53:
							ponerMusica(3);
							forzar = true;
							// Row 0 flips the sound flag; row 1 toggles modoJuego between 0 and 1
							// when no world exists; row 2 leaves as the back key does.
							switch (opcionActual) {
								case 0:
									sonido[0] = !sonido[0];
									return;
								case 1:
									if (mundo == null) {
										modoJuego++;
										modoJuego %= 2;
										return;
									}
									break;
								case 2:
									if (mundo == null) {
										changeState((byte) 1);
										return;
									}
									changeState((byte) 9);
									break;
							}
							return;
						case 1:
						case 2:
						case 50:
						case 52:
							ponerMusica(2);
							opcionActual--;
							// Moving up from row 2 lands on 1, which is then skipped to 0.
							if (opcionActual == 1) {
								opcionActual = 0;
							}
							if (opcionActual < 0) {
								opcionActual = 2;
							}
							forzar = true;
							break;
						case 5:
						case 6:
						case 54:
						case 56:
							ponerMusica(2);
							opcionActual++;
							if (opcionActual > 2) {
								opcionActual = 0;
							}
							if (opcionActual == 1) {
								opcionActual = 2;
							}
							forzar = true;
							break;
					}
				}

				if (repintar && forzar) {
					forzar = false;

					dibujarFondo(gfx);
					dibujarOpcion(gfx, getText(5, 4, 0, -1), 2, 1, 9, 0, 0, 128, 14, 0, 38, true);

					int offset = dibujarOpcion(gfx, "", 0, -1, 8,
							opcionActual == 0 ? 2 : 1,
							opcionActual == 0 ? 0x00BFBFBF : 0x001D4264,
							128, 14, 0, 52, false);
					drawText(gfx, getText(5, 4, 3, -1), 21, 52 + offset, 0, -1);
					drawText(gfx, getText(5, 4, (sonido[0] ? 1 : 2), -1), 124, 52 + offset, 2, 2);
					if (opcionActual == 0) {
						dibujarImagen(gfx, 2, 0, 47, 5);
					}

					offset = dibujarOpcion(gfx, "", 0, -1, 8,
							opcionActual == 2 ? 2 : 1,
							opcionActual == 2 ? 0x00BFBFBF : 0x001D4264,
							128, 14, 0, 66, false);
					drawText(gfx, getText(5, 4, 7, -1), 21, 66 + offset, 0, -1);
					if (opcionActual == 2) {
						dibujarImagen(gfx, 2, 0, 61, 5);
					}
				}
				break;

			// Paged text from menu 5: entry 0 is the title and cursor n shows entry n + 1, so with
			// four entries the pages are 1 to 3, and advancing from the last returns to the
			// previous screen.
			case 5:
				// Páginas de texto
				if (estadoCAF == 1) {
					forzar = true;
				} else {
					switch (siguienteTecla()) {
						case -7:
							volverEstado();
							return;
						case -6:
						case 5:
						case 6:
						case 8:
						case 53:
						case 54:
						case 56:
							opcionActual++;
							if (opcionActual >= Texts.menus[5].length - 1) {
								ponerMusica(3);
								volverEstado();
								return;
							}
							ponerMusica(2);
							forzar = true;
							break;
						case 1:
						case 2:
						case 50:
						case 52:
							ponerMusica(2);
							opcionActual--;
							if (opcionActual < 0)
								opcionActual = 0;
							forzar = true;
							break;
					}
				}

				if (repintar && forzar) {
					forzar = false;

					dibujarFondo(gfx);
					dibujarOpcion(gfx, getText(5, 5, 0, -1), 0, 1, 8, 0, 0, 128, 14, 0, 0, true);
					dibujarCaja(gfx, 15, 145, 0, 127);

					String texto = getText(5, 5, opcionActual + 1, -1);
					int lastLine, line;

					// A page without '&' is wrapped as one block starting at y 29.
					if (texto.indexOf("&") == -1) {
						drawTextMultiline(gfx, texto, 20, 29, 128, 2, 1);
					} else {
						// Cada línea es "desplazamiento%texto&"
						lastLine = 29;
						// Otherwise each segment is 'gap%text&' and starts gap pixels below where
						// the previous one ended: for '4%AB&10%CD&', AB is drawn at 33, one tipo-2
						// line returns 41, so CD starts at 51.
						while ((line = texto.indexOf("&")) != -1) {
							int add = lastLine + Integer.parseInt(texto.substring(0, texto.indexOf("%")));
							lastLine = drawTextMultiline(gfx, texto.substring(texto.indexOf("%") + 1, line),
									20, add, 128, 2, 1);
							texto = texto.substring(line + 1, texto.length());
						}
					}
				}
				break;

			// Same paging for menu 6, ending on the main menu.
			case 6:
				if (estadoCAF == 1) {
					forzar = true;
				} else {
					switch (siguienteTecla()) {
						case -7:
							changeState((byte) 1);
							return;
						case -6:
						case 5:
						case 6:
						case 8:
						case 53:
						case 54:
						case 56:
							ponerMusica(2);
							opcionActual++;
							if (opcionActual >= Texts.menus[6].length - 1) {
								ponerMusica(3);
								changeState((byte) 1);
								return;
							}
							ponerMusica(2);
							forzar = true;
							break;
						case 1:
						case 2:
						case 50:
						case 52:
							ponerMusica(2);
							opcionActual--;
							if (opcionActual < 0)
								opcionActual = 0;
							forzar = true;
							break;
					}
				}

				if (repintar && forzar) {
					forzar = false;

					dibujarFondo(gfx);
					dibujarOpcion(gfx, getText(5, 6, 0, -1), 0, 1, 8, 0, 0, 128, 14, 0, 0, true);
					dibujarCaja(gfx, 15, 145, 0, 127);
					drawTextMultiline(gfx, getText(5, 6, opcionActual + 1, -1), 20, 29, 128, 2, 1);
				}
				break;

			// Exit confirmation: option 0 leaves through state 8, anything else returns to the
			// previous screen.
			case 7:
				// Confirmación de salida
				if (estadoCAF == 1) {
					forzar = true;
					clearKeys();
				} else {
					switch (siguienteTecla()) {
						// When returning into a level screen the step is set to 3, so its entry
						// steps are skipped; the failed-level menu in state 15, for instance,
						// reappears at once instead of waiting for another key.
						case -7:
							volverEstado();
							if (mundo != null) {
								estadoCAF = 3;
							}
							return;
						case -6:
						case 8:
						case 53:
							ponerMusica(3);
							if (opcionActual == 0) {
								changeState((byte) 8);
								return;
							}
							volverEstado();
							if (mundo != null) {
								estadoCAF = 3;
							}
							return;
						case 1:
						case 2:
						case 50:
						case 52:
							ponerMusica(2);
							opcionActual = 0;
							forzar = true;
							break;
						case 5:
						case 6:
						case 54:
						case 56:
							ponerMusica(2);
							opcionActual = 1;
							forzar = true;
							break;
					}
				}

				if (repintar && forzar) {
					forzar = false;

					dibujarFondo(gfx);
					dibujarOpcion(gfx, getText(5, 7, 0, -1), 2, 1, 9, 0, 0x00474C45, 128, 14, 0, 45, true);

					int offset = dibujarOpcion(gfx, "", 0, -1, 8,
							opcionActual == 0 ? 2 : 1,
							opcionActual == 0 ? 0x00BFBFBF : 0x001D4264,
							128, 14, 0, 59, false);
					int xTexto = drawText(gfx, getText(5, 7, 1, -1), 64, 59 + offset, 0, 1);
					if (opcionActual == 0) {
						dibujarImagen(gfx, 2, xTexto - 25, 54, 5);
					}

					offset = dibujarOpcion(gfx, "", 0, -1, 8,
							opcionActual == 1 ? 2 : 1,
							opcionActual == 1 ? 0x00BFBFBF : 0x001D4264,
							128, 14, 0, 73, false);
					xTexto = drawText(gfx, getText(5, 7, 2, -1), 64, 73 + offset, 0, 1);
					if (opcionActual == 1) {
						dibujarImagen(gfx, 2, xTexto - 25, 68, 5);
					}
				}
				break;

			// Draws the bar once, then on the next frame frees everything and sets estado -1,
			// which ends the run loop.
			case 8:
				// Saliendo
				switch (estadoCAF) {
					case 1:
						reiniciarBarra();
						forzar = true;
						if (repintar && forzar) {
							forzar = false;
							drawBar(gfx, 3, 0, true, getText(1, 4, -1, -1));
						}
						break;
					default:
						removeAll();
						changeState((byte) -1);
						return;
				}
				break;

			// Pause menu: one option bar whose entries come from menu 9, cycling with wrap-around;
			// 0 resumes, 1 opens options, 2 the text pages, 3 the main menu through state 0, which
			// tears the level down and saves, and 4 the exit confirmation.
			case 9:
				// Pausa
				if (estadoCAF == 1) {
					clearKeys();
				}
				switch (siguienteTecla()) {
					case -6:
					case 8:
					case 53:
						ponerMusica(3);
						switch (opcionActual) {
							case 0:
								forzar = true;
								clearKeys();
								changeState((byte) 14);
								return;
							case 1:
								changeState((byte) 4);
								return;
							case 2:
								changeState((byte) 5);
								return;
							case 3:
								changeState((byte) 0);
								return;
							case 4:
								changeState((byte) 7);
								return;
						}
						break;
					case 1:
					case 2:
					case 50:
					case 52:
						forzar = true;
						opcionActual--;
						if (opcionActual < 0) {
							opcionActual = (byte) (Texts.menus[9].length - 1);
						}
						ponerMusica(2);
						break;
					case 5:
					case 6:
					case 54:
					case 56:
						forzar = true;
						opcionActual++;
						if (opcionActual >= Texts.menus[9].length) {
							opcionActual = 0;
						}
						ponerMusica(2);
						break;
				}

				if (repintar && forzar) {
					forzar = false;
					dibujarFondo(gfx);
					dibujarOpcion(gfx, getText(5, 9, opcionActual, -1), 0, 1, 8, 0, 0x00474C45,
							128, 14, 0, 74, true);
				}
				break;

			// Intro pages for a new game; past the last page the first level starts and the saved
			// level of the current mode is reset.
			case 10:
				// Introducción de partida nueva
				switch (siguienteTecla()) {
					case -7:
						changeState((byte) 2);
						return;
					case -6:
					case 8:
					case 53:
						ponerMusica(3);
						opcionActual++;

						if (opcionActual >= Texts.menus[10].length - 1) {
							nivel = 0;
							siguienteNivel = 0;

							// Se pone a 0 el nivel guardado del modo actual
							if (modoJuego == 0) {
								nivelGuardado = 0;
							} else {
								nivelGuardadoB = 0;
							}

							changeState((byte) 13);
							return;
						}
						forzar = true;
						break;
				}

				if (repintar && forzar) {
					forzar = false;

					dibujarFondo(gfx);
					dibujarOpcion(gfx, getText(5, 10, 0, -1), 0, 1, 8, 0, 0, 128, 14, 0, 0, true);
					dibujarCaja(gfx, 32, 128, 0, 127);

					String texto = getText(5, 10, opcionActual + 1, -1);
					int line;
					int lastLine;
					if (texto.indexOf("&") == -1) {
						drawTextMultiline(gfx, texto, 20, 48, 128, 2, 1);
					} else {
						// Segmented pages here start at three tenths of the real screen height, so
						// 96 on a 320-pixel-high screen.
						lastLine = 3 * (buffAlto / 10);
						while ((line = texto.indexOf("&")) != -1) {
							int add = lastLine + Integer.parseInt(texto.substring(0, texto.indexOf("%")));
							lastLine = drawTextMultiline(gfx, texto.substring(texto.indexOf("%") + 1, line),
									20, add, 128, 2, 1);
							texto = texto.substring(line + 1, texto.length());
						}
					}
				}
				break;

			// Level list: only left and right move across the eight levels, and only a level with
			// a score can be started from here.
			case 11:
				// Selección de nivel ya jugado
				switch (siguienteTecla()) {
					case -7:
						changeState((byte) 2);
						return;
					case -6:
					case 8:
					case 53:
						if (modoJuego == 0) {
							if (puntuaciones[opcionActual] != -1) {
								ponerMusica(3);
								nivel = opcionActual;
								// siguienteNivel -1 marks a replay, so the results screen goes
								// back to state 0 instead of advancing.
								siguienteNivel = -1;
								changeState((byte) 13);
								return;
							}
							break;
						}
						if (puntuacionesB[opcionActual] != -1) {
							ponerMusica(3);
							nivel = opcionActual;
							siguienteNivel = -1;
							changeState((byte) 13);
							return;
						}
						break;
					case 2:
					case 52:
						ponerMusica(2);
						opcionActual--;
						if (opcionActual < 0) {
							opcionActual = 7;
						}
						forzar = true;
						break;
					case 5:
					case 54:
						ponerMusica(2);
						opcionActual++;
						if (opcionActual >= 8) {
							opcionActual = 0;
						}
						forzar = true;
						break;
				}

				if (repintar && forzar) {
					forzar = false;

					dibujarFondo(gfx);
					dibujarOpcion(gfx, getText(5, 11, 0, -1), 0, 1, 8, 0, 0, 128, 14, 0, 0, true);
					dibujarCaja(gfx, 14, 146, 0, 127);

					String nombre = getText(2, opcionActual, -1, -1);
					String texto = getText(3, opcionActual, -1, -1);
					drawText(gfx, nombre, 64, 48, 2, 1);
					// A completed level shows its description, score out of 100, best time and
					// rank; otherwise message 0 is shown.
					if (modoJuego == 0) {
						if (puntuaciones[opcionActual] != -1) {
							drawTextMultiline(gfx, texto, 64, 96, 128, 2, 1);

							String texto2 = getText(5, 11, 1, -1);
							texto2 += " " + puntuaciones[opcionActual];
							texto2 += " " + getText(1, 6, 1, -1) + " " + 100;
							drawText(gfx, texto2, 64, 116, 0, 1);

							texto2 = getText(5, 11, 2, -1);
							texto2 += " " + tiempos[opcionActual];
							texto2 += " " + getText(1, 7, 1, -1);
							drawText(gfx, texto2, 64, 132, 0, 1);

							texto2 = getText(5, 11, 4, -1);
							texto2 += " " + rank(puntuaciones[opcionActual], tiempos[opcionActual]);
							drawText(gfx, texto2, 64, 148, 0, 1);
						} else {
							drawText(gfx, getText(1, 0, -1, -1), 64, 96, 0, 1);
						}
					} else {
						if (puntuacionesB[opcionActual] != -1) {
							drawTextMultiline(gfx, texto, 64, 96, 128, 2, 1);

							String texto2 = getText(5, 11, 1, -1);
							texto2 += " " + puntuacionesB[opcionActual];
							texto2 += " " + getText(1, 6, 1, -1) + " " + 100;
							drawText(gfx, texto2, 64, 116, 0, 1);

							texto2 = getText(5, 11, 2, -1);
							texto2 += " " + tiemposB[opcionActual];
							texto2 += " " + getText(1, 7, 1, -1);
							drawText(gfx, texto2, 64, 132, 0, 1);

							texto2 = getText(5, 11, 4, -1);
							texto2 += " " + rank(puntuacionesB[opcionActual], tiemposB[opcionActual]);
							drawText(gfx, texto2, 64, 148, 0, 1);
						} else {
							drawText(gfx, getText(1, 0, -1, -1), 64, 96, 0, 1);
						}
					}
				}
				break;

			// Pre-level dialogue; with no lives left the world keeps updating and drawing and the
			// step is held at 0.
			case 12:
				// Diálogo antes de empezar el nivel
				if (mundo.vidas == 0) {
					mundo.actualizar();
					mundo.dibujar(gfx);
					estadoCAF = 0;
				} else {
					switch (estadoCAF) {
						case 1:
							forzar = true;
							clearKeys();
							opcionActual = 0;
							break;
						default:
							switch (siguienteTecla()) {
								case -6:
								case 8:
								case 53:
									opcionActual++;
									// After the last page the level music is picked by level pair
									// (levels 0 and 1 use cue 4, through levels 6 and 7 with cue
									// 7), the play clock restarts and play begins.
									if (opcionActual >= dialogos[0].length) {
										tiempoTranscurrido = 0;
										switch (nivel) {
											case 0:
											case 1:
												ponerMusica(4);
												break;
											case 2:
											case 3:
												ponerMusica(5);
												break;
											case 4:
											case 5:
												ponerMusica(6);
												break;
											case 6:
											case 7:
												ponerMusica(7);
												break;
										}
										changeState((byte) 14);
										clearKeys();
										return;
									}
									ponerMusica(3);
									forzar = true;
									break;
								default:
									break;
							}
							break;
					}
					if (repintar && forzar) {
						forzar = false;
						dibujarCaja(gfx, 64, 96, 0, 127);
						drawTextMultiline(gfx, dialogos[0][opcionActual], 20, 80, 128, 2, 1);
					}
				}
				break;

			// Level loading over nine frames behind the bar. The tile image and world depend on
			// the level pair (levels 0 and 1 use 13, through levels 6 and 7 with 16), and the
			// saves in steps 3, 6 and 7 keep the required 0-to-6 order.
			case 13:
				// Cargando el mapa
				switch (estadoCAF) {
					case 1:
						reiniciarBarra();
						forzar = true;
						break;
					case 2:
						removeMenuImages();
						// Destruye el mapa
						desactivarMapa(false);

						switch (nivel) {
							case 0:
							case 1:
								cargarImagenSiFalta(13);
								mundo = new cWorld(13);
								break;
							case 2:
							case 3:
								cargarImagenSiFalta(14);
								mundo = new cWorld(14);
								break;
							case 4:
							case 5:
								cargarImagenSiFalta(15);
								mundo = new cWorld(15);
								break;
							case 6:
							case 7:
								cargarImagenSiFalta(16);
								mundo = new cWorld(16);
								break;
						}

						forzar = true;
						break;
					case 3:
						guardarDatos(0);
						guardarDatos(1);
						guardarDatos(2);

						cargarImagenSiFalta(3);
						cargarImagenSiFalta(17);
						cargarImagenSiFalta(27);
						cargarImagenSiFalta(30);
						cargarImagenSiFalta(35);

						forzar = true;
						break;
					case 4:
						// Carga el archivo del mapa
						mundo.cargarMundo("/res/w" + (nivel + 1) + ".bin");
						forzar = true;
						break;
					case 5:
						// Fresh 28-layer arrays are created before the events file is read, and
						// the later steps test which layers received data.
						dataMapa = new byte[28][];
						extraMapa = new byte[28][][][];
						coordMapa = new short[28][][][];

						mundo.cargarEventos("/res/me" + (nivel + 1) + ".bin");

						forzar = true;
						break;
					case 6:
						// Images 18 to 24 are loaded only for those of layers 2 to 8 that hold
						// data.
						guardarDatos(3);
						guardarDatos(4);

						// Sólo se cargan las imágenes de los mapas presentes
						if (dataMapa[2] != null)
							cargarImagenSiFalta(18);
						if (dataMapa[3] != null)
							cargarImagenSiFalta(19);
						if (dataMapa[4] != null)
							cargarImagenSiFalta(20);
						if (dataMapa[5] != null)
							cargarImagenSiFalta(21);
						forzar = true;
						break;
					case 7:
						guardarDatos(5);
						guardarDatos(6);

						if (dataMapa[6] != null)
							cargarImagenSiFalta(22);
						if (dataMapa[7] != null)
							cargarImagenSiFalta(23);
						if (dataMapa[8] != null)
							cargarImagenSiFalta(24);
						forzar = true;
						break;
					case 8:
						// Image 26 serves layers 18 to 21 and image 25 layers 9 to 17; each is
						// loaded only if one of its layers exists.
						if (dataMapa[18] != null || dataMapa[19] != null
								|| dataMapa[20] != null
								|| dataMapa[21] != null) {
							cargarImagenSiFalta(26);
						}
						if (dataMapa[9] != null || dataMapa[10] != null
								|| dataMapa[11] != null
								|| dataMapa[12] != null
								|| dataMapa[13] != null
								|| dataMapa[14] != null
								|| dataMapa[15] != null
								|| dataMapa[16] != null
								|| dataMapa[17] != null) {
							cargarImagenSiFalta(25);
						}

						forzar = true;
						break;
					// Loads this level's dialogues from text entry nivel, places the camera on the
					// player with no previous movement and moves to the dialogue state.
					case 9:
						// Diálogos del nivel
						loadDialogs(loadText(nivel));

						cargarImagenSiFalta(33);
						cargarImagenSiFalta(34);

						// La cámara empieza en la posición del jugador
						camara = new Point2D(mundo.jugador.posicion);
						camaraAnterior = new Point2D(camara);

						clearKeys();
						changeState((byte) 12);
						forzar = true;
						break;
				}
				if (repintar && forzar) {
					forzar = false;
					drawBar(gfx, 9, 0, true, getText(1, 2, -1, -1));
					drawText(gfx, getText(2, nivel, -1, -1), 64, 32, 2, 1);
				}
				break;

			// Gameplay: the held key -6 pauses at once; otherwise time accumulates and the world
			// updates and draws every frame.
			case 14:
				// El juego principal
				if (teclaP == -6) {
					clearKeys();
					ponerMusica(3);
					changeState((byte) 9);
					return;
				}
				tiempoTranscurrido += tiempoDelta;
				// actualizar returning 1 costs a life and 2 does not; both end the level.
				switch (mundo.actualizar()) {
					case 1:
						mundo.vidas--;
						// continúa en el caso 2
					case 2:
						changeState((byte) 15);
						break;
					default:
						break;
				}
				mundo.dibujar(gfx);
				break;

			// Level end. A result other than -1 plays cue 12 and pages through the after-level
			// dialogue before results; -1 plays cue 13 and waits for a confirm key before offering
			// retry, main menu and exit.
			case 15:
				// Fin del nivel
				switch (estadoCAF) {
					case 1:
						if (mundo.jugador.resultado != -1) {
							ponerMusica(12);
						} else {
							ponerMusica(13);
						}
						clearKeys();
						forzar = true;
						break;
					default:
						if (mundo.jugador.resultado != -1) {
							switch (siguienteTecla()) {
								case -6:
								case 8:
								case 53:
									opcionActual++;
									if (opcionActual >= dialogos[1].length) {
										changeState((byte) 16);
										clearKeys();
										return;
									}
									forzar = true;
									break;
								default:
									break;
							}
						} else if (estadoCAF == 2) {
							// Se espera una tecla antes de mostrar el menú
							estadoCAF = 1;
							// Setting the step back to 1 lets the next call raise it to 2 again,
							// so this branch polls each frame until a confirm key moves the step
							// to 3 and the menu appears.
							switch (siguienteTecla()) {
								case -6:
								case 8:
								case 53:
									estadoCAF = 3;
									forzar = true;
									break;
								default:
									break;
							}
						} else {
							switch (siguienteTecla()) {
								case -6:
								case 8:
								case 53:
									ponerMusica(3);
									forzar = true;
									// Retry reloads the same level through state 13; main menu
									// goes through state 0, which saves.
									switch (opcionActual) {
										case 0:
											// Reiniciar
											changeState((byte) 13);
											return;
										case 1:
											changeState((byte) 0);
											return;
										case 2:
											changeState((byte) 7);
											break;
									}
									return;
								case 1:
								case 2:
								case 50:
								case 52:
									ponerMusica(2);
									opcionActual--;
									if (opcionActual < 0)
										opcionActual = 2;
									forzar = true;
									break;
								case 5:
								case 6:
								case 54:
								case 56:
									ponerMusica(2);
									opcionActual++;
									if (opcionActual > 2)
										opcionActual = 0;
									forzar = true;
									break;
							}
						}
						break;
				}
				if (repintar && forzar) {
					forzar = false;
					mundo.dibujar(gfx);

					if (mundo.jugador.resultado != -1) {
						dibujarOpcion(gfx, getText(5, 15, 0, -1), 0, 1, 8, 0, 0, 128, 14, 0, 0, false);
						dibujarCaja(gfx, 64, 96, 0, 127);
						drawTextMultiline(gfx, dialogos[1][opcionActual], 20, 80, 128, 2, 1);
					} else {
						dibujarOpcion(gfx, getText(5, 15, 1, -1), 0, 1, 8, 0, 0, 128, 14, 0, 0, false);

						// The choice menu appears only once the step passes 2, that is after the
						// confirm key.
						if (estadoCAF > 2) {
							dibujarOpcion(gfx, getText(5, 15, 2, -1), 2, 1, 9, 0, 0, 128, 14, 0, 38, true);

							int offset = dibujarOpcion(gfx, "", 0, -1, 8,
									opcionActual == 0 ? 2 : 1,
									opcionActual == 0 ? 0x00BFBFBF : 0x001D4264,
									128, 14, 0, 52, false);
							drawText(gfx, getText(5, 15, 3, -1), 21, 52 + offset, 0, -1);
							if (opcionActual == 0) {
								dibujarImagen(gfx, 2, 0, 47, 5);
							}

							offset = dibujarOpcion(gfx, "", 0, -1, 8,
									opcionActual == 1 ? 2 : 1,
									opcionActual == 1 ? 0x00BFBFBF : 0x001D4264,
									128, 14, 0, 66, false);
							drawText(gfx, getText(5, 15, 4, -1), 21, 66 + offset, 0, -1);
							if (opcionActual == 1) {
								dibujarImagen(gfx, 2, 0, 61, 5);
							}

							offset = dibujarOpcion(gfx, "", 0, -1, 8,
									opcionActual == 2 ? 2 : 1,
									opcionActual == 2 ? 0x00BFBFBF : 0x001D4264,
									128, 14, 0, 80, false);
							drawText(gfx, getText(5, 15, 5, -1), 21, 80 + offset, 0, -1);
							if (opcionActual == 2) {
								dibujarImagen(gfx, 2, 0, 75, 5);
							}
						}
					}
				}
				break;

			// Results: step 1 records the level once, the later steps wait for confirm.
			case 16:
				// Resultados del nivel
				switch (estadoCAF) {
					case 1:
						if (modoJuego == 0) {
							if (siguienteNivel != -1) {
								nivelGuardado = siguienteNivel;
							}
							// Puntuación en porcentaje
							mundo.puntos = (short) (mundo.puntos * 100 / mundo.puntosTotales);

							// The raw score has just been turned into a percentage of
							// puntosTotales, which must not be 0: 45 of 60 gives 75. The higher
							// percentage is kept as best.
							if (mundo.puntos > puntuaciones[nivel]) {
								puntuaciones[nivel] = mundo.puntos;
							}

							// From here tiempoTranscurrido holds seconds, and the lower time is
							// kept.
							tiempoTranscurrido /= 1000;

							if (tiempoTranscurrido < tiempos[nivel]) {
								tiempos[nivel] = (short) tiempoTranscurrido;
							}
						} else {
							// The second mode keeps its own saved level, scores and times.
							if (siguienteNivel != -1) {
								nivelGuardadoB = siguienteNivel;
							}

							mundo.puntos = (short) (mundo.puntos * 100 / mundo.puntosTotales);

							if (mundo.puntos < puntuacionesB[nivel]) {
								puntuacionesB[nivel] = mundo.puntos;
							}

							tiempoTranscurrido /= 1000;

							if (tiempoTranscurrido < tiemposB[nivel]) {
								tiemposB[nivel] = (short) tiempoTranscurrido;
							}
						}
						break;
					default:
						switch (siguienteTecla()) {
							case -6:
							case 8:
							case 53:
								ponerMusica(3);

								// A replay returns to state 0; otherwise the next level loads, and
								// finishing the eighth goes to the ending pages.
								if (siguienteNivel == -1) {
									changeState((byte) 0);
									return;
								}
								siguienteNivel++;
								nivel = siguienteNivel;
								if (nivel < 8) {
									changeState((byte) 13);
									return;
								}
								changeState((byte) 17);
								return;
							default:
								break;
						}
						break;
				}
				if (repintar && forzar) {
					forzar = false;
					mundo.dibujar(gfx);

					// Results are drawn over the final world frame: title, score out of 100,
					// seconds and rank.
					dibujarOpcion(gfx, getText(5, 16, 0, -1), 2, 1, 9, 0, 0, 128, 14, 0, 38, false);

					String textoLinea = getText(5, 16, 1, -1);
					textoLinea += " " + mundo.puntos;
					textoLinea += " " + getText(1, 6, 1, -1) + " " + 100;
					dibujarOpcion(gfx, textoLinea, 2, 1, 8, 2, 0x00BFBFBF, 128, 14, 0, 52, false);

					textoLinea = getText(5, 16, 2, -1);
					textoLinea += " " + tiempoTranscurrido;
					textoLinea += " " + getText(1, 7, 1, -1);
					dibujarOpcion(gfx, textoLinea, 2, 1, 8, 2, 0x00BFBFBF, 128, 14, 0, 66, false);

					textoLinea = getText(5, 16, 3, -1);
					textoLinea += " " + rank(mundo.puntos, tiempoTranscurrido);
					dibujarOpcion(gfx, textoLinea, 2, 1, 8, 2, 0x00BFBFBF, 128, 14, 0, 80, false);
				}
				break;

			// Ending pages from menu 17, returning to state 0, which saves, after the last.
			case 17:
				// Final del juego
				if (estadoCAF == 1) {
					forzar = true;
				} else {
					switch (siguienteTecla()) {
						case -6:
						case 5:
						case 6:
						case 8:
						case 53:
						case 54:
						case 56:
							opcionActual++;
							if (opcionActual >= Texts.menus[17].length - 1) {
								ponerMusica(3);
								changeState((byte) 0);
								return;
							}
							ponerMusica(2);
							forzar = true;
							break;
						case 1:
						case 2:
						case 50:
						case 52:
							ponerMusica(2);
							opcionActual--;
							if (opcionActual < 0) {
								opcionActual = 0;
							}
							forzar = true;
							break;
						default:
							break;
					}
				}
				if (repintar && forzar) {
					forzar = false;

					dibujarFondo(gfx);
					dibujarOpcion(gfx, getText(5, 17, 0, -1), 0, 1, 8, 0, 0, 128, 14, 0, 0, true);
					dibujarCaja(gfx, 15, 145, 0, 127);

					String texto = getText(5, 17, opcionActual + 1, -1);
					int line;
					int lastLine;
					if (texto.indexOf("&") == -1) {
						drawTextMultiline(gfx, texto, 20, 29, 128, 2, 1);
					} else {
						lastLine = 29;
						while ((line = texto.indexOf("&")) != -1) {
							int add = lastLine + Integer.parseInt(texto.substring(0, texto.indexOf("%")));
							lastLine = drawTextMultiline(gfx, texto.substring(texto.indexOf("%") + 1, line),
									20, add, 128, 2, 1);
							texto = texto.substring(line + 1, texto.length());
						}
					}
				}
				break;
			default:
				break;
		} // Fin switch

		// Botones de pantalla
		switch (estado) {
			// After each state draws, its on-screen buttons are added: none during exit and level
			// loading, the pause icon in play, only the left button on the listed screens, and
			// both buttons elsewhere.
			case 0:
				if (estadoCAF > 7) {
					dibujarBotonIzquierdo(gfx);
					return;
				}
				break;
			case 8:
			case 13:
				return;
			case 9:
			case 15:
			case 16:
			case 17:
				if (estadoCAF > 0) {
					dibujarBotonIzquierdo(gfx);
					return;
				}
				break;
			case 12:
				if (estadoCAF > 1) {
					dibujarBotonIzquierdo(gfx);
					return;
				}
				break;
			// Icono pausa
			case 14:
				dibujarBotonPausa(gfx);
				return;
			default:
				if (estadoCAF > 0) {
					dibujarBotonIzquierdo(gfx);
					dibujarBotonDerecho(gfx);
				}
				break;
		}
	}


}
