/*
 * Walks the main menu's screens the way a player does. These are the option wrap, two keys read
 * within one frame, sound on and off, help and credits paging, and the exit question. Every test
 * must end back in the main menu with the cursor on option 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu screens, each reached from the main menu the way a player does, and back.
 */
public class MenusTest {

	/**
	 * The MIDlet starts once for the whole class, so each test leans on the previous one having
	 * returned to state 1.
	 */
	@BeforeClass
	public static void arrancar() throws Exception {
		Juego.arrancarHastaMenu();
	}

	@Before
	public void enElMenuPrincipal() throws Exception {
		assertEquals(1, Juego.entero("estado"));
		assertEquals(0, Juego.entero("opcionActual"));
	}

	@Test
	public void mainMenuWrapsRoundItsFiveOptions() throws Exception {
		// Up from option 0 wraps to the last option, 4, and down from 4 wraps back to 0.
		Juego.pulsar(Juego.ARRIBA);
		assertEquals(4, Juego.entero("opcionActual"));
		Juego.pulsar(Juego.ABAJO);
		assertEquals(0, Juego.entero("opcionActual"));
		for (int i = 0; i < 4; i++)
			Juego.pulsar(Juego.ABAJO);
		assertEquals(4, Juego.entero("opcionActual"));
		Juego.pulsar(Juego.ARRIBA);
		Juego.pulsar(Juego.ABAJO);
		Juego.pulsar(Juego.ABAJO);
		assertEquals(0, Juego.entero("opcionActual"));
	}

	@Test
	public void twoKeysWithinOneFrameAreBothRead() throws Exception {
		// Down then fire before the next frame: options is chosen
		Juego.mantener(Juego.ABAJO);
		// No frame passes between these calls, so both presses must be kept until the game reads
		// them: down to options, then fire to open it.
		Juego.soltar(Juego.ABAJO);
		Juego.mantener(Juego.FUEGO);
		Juego.soltar(Juego.FUEGO);
		Juego.esperarEstado(4);
		Juego.pulsar(Juego.SOFT_DERECHA);
		Juego.esperarEstado(1);
	}

	@Test
	public void optionsTurnSoundOnAndOffThenGoBack() throws Exception {
		Juego.elegir(1, 4);
		// The array is read once, yet it shows each toggle, so the game changes this same array in
		// place.
		boolean[] sonido = (boolean[]) Juego.get("sonido");
		Juego.pulsar(Juego.FUEGO);
		assertEquals(true, sonido[0]);
		Juego.pulsar(Juego.FUEGO);
		assertEquals(false, sonido[0]);
		// The unused option 1 is skipped both ways
		Juego.pulsar(Juego.ABAJO);
		assertEquals(2, Juego.entero("opcionActual"));
		Juego.pulsar(Juego.ARRIBA);
		assertEquals(0, Juego.entero("opcionActual"));
		// Up from option 0 wraps to the option whose fire returns to the main menu.
		Juego.pulsar(Juego.ARRIBA);
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(1);
	}

	@Test
	public void helpPagesGoForwardAndBackThenReturn() throws Exception {
		Juego.elegir(2, 5);
		// Fire and right go forward a page and up goes back. Fire on the last page, 2, leaves
		// help.
		Juego.pulsar(Juego.FUEGO);
		Juego.pulsar(Juego.DERECHA);
		assertEquals(2, Juego.entero("opcionActual"));
		Juego.pulsar(Juego.ARRIBA);
		assertEquals(1, Juego.entero("opcionActual"));
		Juego.pulsar(Juego.FUEGO);
		assertEquals(5, Juego.entero("estado"));
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(1);
	}

	@Test
	public void creditsPagesGoForwardAndBackThenReturn() throws Exception {
		Juego.elegir(3, 6);
		Juego.pulsar(Juego.FUEGO);
		assertEquals(1, Juego.entero("opcionActual"));
		// Left does not go below page 0. Fire on the last credits page, 1, returns to the main
		// menu.
		Juego.pulsar(Juego.IZQUIERDA);
		Juego.pulsar(Juego.IZQUIERDA);
		assertEquals(0, Juego.entero("opcionActual"));
		Juego.pulsar(Juego.FUEGO);
		assertEquals(6, Juego.entero("estado"));
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(1);
	}

	@Test
	public void exitQuestionAnsweredNoReturnsToTheMainMenu() throws Exception {
		Juego.elegir(4, 7);
		Juego.pulsar(Juego.ABAJO);
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(1);
		// The right soft key opens the exit question from the main menu and closes it again from
		// there.
		Juego.pulsar(Juego.SOFT_DERECHA);
		Juego.esperarEstado(7);
		Juego.pulsar(Juego.SOFT_DERECHA);
		Juego.esperarEstado(1);
	}
}
