/*
 * Starts level 1 with enemy fire off and walks left to the world's edge. Pausing and continuing
 * keeps the same mundo and position. Hiding the canvas pauses the game, and options, help and the
 * exit question each return to the pause menu. Main menu drops the level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PausaTest {

	@Test
	public void pauseContinuesTheSameLevelAndReachesOptionsHelpExitAndMainMenu() throws Exception {
		Juego.arrancarHastaMenu();
		Juego.disparosEnemigos(false);
		Juego.nuevaPartida();
		Object mundo = Juego.get("mundo");
		Object posicion = Juego.mundo("jugador.posicion");
		// Left as far as the world goes: its edge stops the player
		Juego.mantenerHasta(Juego.IZQUIERDA, () -> Juego.eje(posicion, "x") == 8);
		// Holding left 300 ms longer shows the edge clamp, not a timely release, keeps x at 8.
		Juego.mantener(Juego.IZQUIERDA);
		Thread.sleep(300);
		Juego.soltar(Juego.IZQUIERDA);
		int x = Juego.eje(posicion, "x");
		assertEquals(8, x);

		Juego.pausar();
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(14);
		assertSame(mundo, Juego.get("mundo"));
		assertEquals(x, Juego.eje(posicion, "x"));

		// Another screen hides the canvas: the game pauses
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Another Displayable made current hides the canvas. State 9 is expected before the canvas
		// is shown again.
		display.setCurrent(new Form("llamada"));
		Juego.esperar("estado", 9);
		display.setCurrent((Displayable) Juego.get("actual"));
		Juego.esperarEstado(9);

		Juego.elegir(1, 4);
		Juego.pulsar(Juego.SOFT_DERECHA);
		Juego.esperarEstado(9);
		Juego.elegir(2, 5);
		Juego.pulsar(Juego.SOFT_DERECHA);
		Juego.esperarEstado(9);
		Juego.elegir(4, 7);
		Juego.pulsar(Juego.SOFT_DERECHA);
		Juego.esperarEstado(9);
		assertSame(mundo, Juego.get("mundo"));
		// Option 3 passes through state 0 to the main menu, and mundo becomes null.
		Juego.elegir(3, 0);
		Juego.esperarEstado(1);
		assertNull(Juego.get("mundo"));
	}
}
