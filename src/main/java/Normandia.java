import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * El MIDlet: crea el canvas cGame una sola vez, a pantalla completa, y arranca su hebra.
 */
public class Normandia extends MIDlet {

	cGame juego = null;

	protected void startApp() {
		// Al volver de una pausa el juego ya existe
		if (juego == null) {
			juego = new cGame(this);
			juego.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(juego);
			// Only the first start creates the canvas and its thread, so a resume after a pause
			// never runs a second game loop.
			new Thread(juego).start();
		}
	}

	protected void pauseApp() {
	}

	// cGame lo llama cuando el estado pasa a ser -1
	protected void destroyApp(boolean incondicional) {
		notifyDestroyed();
	}
}
