import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real Normandia MIDlet in MicroEmulator's Headless host and reaches cGame, whose
 * state is static, by reflection through the MIDlet's class loader.
 */
class Juego {

	// Key codes a phone sends
	static final int ARRIBA = -1, ABAJO = -2, IZQUIERDA = -3, DERECHA = -4, FUEGO = -5,
			SOFT_IZQUIERDA = -6, SOFT_DERECHA = -7;

	static Class<?> cGame;

	// Starts the MIDlet; a second call starts it again with the same record store
	static void arrancar() throws Exception {
		// The old class is kept so the loop waits for the restarted MIDlet's cGame, not the
		// previous one.
		Object anterior = cGame;
		if (anterior == null) {
			// The first call starts the Headless host; later calls restart the MIDlet inside the
			// same emulator.
			Headless.main(new String[] { "Normandia" });
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		long fin = System.currentTimeMillis() + 20000;
		// actual is the canvas that mantener and soltar send keys to. Until it is set, keys have
		// nowhere to go.
		while (cGame == anterior || get("actual") == null) {
			if (System.currentTimeMillis() > fin)
				throw new AssertionError("the MIDlet did not start");
			Thread.sleep(20);
			Object midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet.getClass().getName().equals("Normandia"))
				cGame = midlet.getClass().getClassLoader().loadClass("cGame");
		}
	}

	// Starts the game and answers no to the sound question: the main menu is shown
	static void arrancarHastaMenu() throws Exception {
		arrancar();
		// Keys are sent only once estadoCAF reaches 8.
		esperar("estadoCAF", 8);
		pulsar(ABAJO);
		pulsar(FUEGO);
		esperarEstado(1);
	}

	// From the main menu: play, campaign, new game, the introduction and the briefing of level 1
	static void nuevaPartida() throws Exception {
		campana();
		pulsar(FUEGO);
		esperarEstado(10);
		pulsar(FUEGO);
		pulsar(FUEGO);
		leerInforme();
	}

	// From the main menu: play, campaign; its options are ready
	static void campana() throws Exception {
		pulsar(FUEGO);
		esperarEstado(2);
		pulsar(FUEGO);
		esperarEstado(3);
		esperar("estadoCAF", 3);
	}

	// Once a level has loaded: reads its briefing, and the level starts
	static void leerInforme() throws Exception {
		esperarEstado(12);
		// Each briefing line takes one fire press. dialogos[0] is the briefing and [1] the
		// debriefing read in ganarNivel1.
		int lineas = ((String[][]) get("dialogos"))[0].length;
		for (int i = 0; i < lineas; i++)
			pulsar(FUEGO);
		esperarEstado(14);
	}

	// From a menu whose cursor is on its first option: down n times and select
	static void elegir(int opcion, int estado) throws Exception {
		for (int i = 0; i < opcion; i++)
			pulsar(ABAJO);
		pulsar(FUEGO);
		esperarEstado(estado);
	}

	// Level 1 from its start: shoots the enemy straight ahead, walks up past the pickup to the
	// goal, then reads the debriefing: the results are shown
	static void ganarNivel1() throws Exception {
		// Fire is held until the enemy ahead is shot, so the walk up meets no enemy.
		mantenerHasta(FUEGO, () -> enteroMundo("puntos") == 1);
		mantenerHasta(ARRIBA, () -> entero("estado") == 15);
		esperarEstado(15);
		int lineas = ((String[][]) get("dialogos"))[1].length;
		for (int i = 0; i < lineas; i++)
			pulsar(FUEGO);
		esperarEstado(16);
	}

	// From a level: the left soft key opens the pause menu
	static void pausar() throws Exception {
		// The key is held rather than pressed, so it is down on a frame the level reads.
		mantenerHasta(SOFT_IZQUIERDA, () -> entero("estado") == 9);
		esperarEstado(9);
	}

	// From a level: pause, exit, yes; returns once the MIDlet has ended
	static void salirDelNivel() throws Exception {
		pausar();
		elegir(4, 7);
		salirSi();
	}

	// Answers yes to the exit question; returns once the MIDlet has ended
	static void salirSi() throws Exception {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		pulsar(FUEGO);
		// State -1 ends the MIDlet. The loop then waits until the emulator's current MIDlet is a
		// different one.
		esperar("estado", -1);
		long fin = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == midlet) {
			if (System.currentTimeMillis() > fin)
				throw new AssertionError("the MIDlet did not end");
			Thread.sleep(20);
		}
	}

	// Enemies in view fire at every chance, or never: random() always or never gives 0
	static void disparosEnemigos(final boolean siempre) throws Exception {
		set("aleatorio", new Random() {
			public int nextInt() {
				return siempre ? 0 : 1;
			}
		});
	}

	// Holds the key until the condition holds
	static void mantenerHasta(int tecla, Callable<Boolean> condicion) throws Exception {
		mantener(tecla);
		long fin = System.currentTimeMillis() + 30000;
		try {
			while (!condicion.call()) {
				if (System.currentTimeMillis() > fin)
					throw new AssertionError("held key " + tecla + " for 30 s");
				Thread.sleep(5);
			}
		} finally {
			// The key is released even on a timeout, so a failed wait leaves no key held for the
			// next test.
			soltar(tecla);
		}
	}

	static Object get(String campo) throws Exception {
		return campo(cGame, campo).get(null);
	}

	static void set(String campo, Object valor) throws Exception {
		campo(cGame, campo).set(null, valor);
	}

	// A field of the level (cGame.mundo) or of its player
	static Object mundo(String campo) throws Exception {
		Object mundo = get("mundo");
		if (campo.startsWith("jugador.")) {
			Object jugador = campo(mundo.getClass(), "jugador").get(mundo);
			// substring(8) drops "jugador.", so "jugador.posicion" reads posicion.
			return campo(jugador.getClass(), campo.substring(8)).get(jugador);
		}
		return campo(mundo.getClass(), campo).get(mundo);
	}

	static int entero(String campo) throws Exception {
		return ((Number) get(campo)).intValue();
	}

	static int enteroMundo(String campo) throws Exception {
		return ((Number) mundo(campo)).intValue();
	}

	// The coordinate x or y of a Point2D
	static int eje(Object punto, String eje) throws Exception {
		return ((Number) campo(punto.getClass(), eje).get(punto)).intValue();
	}

	private static Field campo(Class<?> clase, String nombre) throws Exception {
		Field f = clase.getDeclaredField(nombre);
		// The fields are package-private classes in the MIDlet's class loader, so access must be
		// forced.
		f.setAccessible(true);
		return f;
	}

	// Press and release; like a person, the next key comes once the game has read this one
	static void pulsar(int tecla) throws Exception {
		mantener(tecla);
		soltar(tecla);
		long fin = System.currentTimeMillis() + 1000;
		// The key counts as read once totalTeclas is negative. The wait gives up after one second
		// without failing.
		while (entero("totalTeclas") >= 0 && System.currentTimeMillis() < fin)
			Thread.sleep(10);
		esperarFrame();
	}

	// Returns once the frame being painted now is done
	static void esperarFrame() throws Exception {
		CountDownLatch hecho = new CountDownLatch(1);
		// callSerially runs after pending repaints, so the latch opens once the current frame is
		// painted.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(hecho::countDown);
		// A timeout returns without failing the test.
		hecho.await(5, TimeUnit.SECONDS);
	}

	static void mantener(int tecla) throws Exception {
		Object actual = get("actual");
		actual.getClass().getMethod("keyPressed", int.class).invoke(actual, tecla);
	}

	static void soltar(int tecla) throws Exception {
		Object actual = get("actual");
		actual.getClass().getMethod("keyReleased", int.class).invoke(actual, tecla);
	}

	// Waits for the state and, unless it changes again, for its first step (it may clear keys)
	static void esperarEstado(int estado) throws Exception {
		esperar("estado", estado);
		esperarFrame();
		long fin = System.currentTimeMillis() + 5000;
		// estadoCAF of 2 or more counts as the first step done. The wait also ends if the state
		// changes.
		while (entero("estado") == estado && entero("estadoCAF") < 2 && System.currentTimeMillis() < fin)
			Thread.sleep(10);
	}

	// Waits until the static field is the value (estadoCAF: at least the value)
	static void esperar(String campo, int valor) throws Exception {
		long fin = System.currentTimeMillis() + 20000;
		while (true) {
			int actual = entero(campo);
			// For estadoCAF a value past the target also passes, so a skipped step cannot hang the
			// wait.
			if (actual == valor || (campo.equals("estadoCAF") && actual > valor))
				return;
			if (System.currentTimeMillis() > fin)
				throw new AssertionError(campo + " is " + actual + ", not " + valor);
			Thread.sleep(10);
		}
	}
}
