/*
 * The right soft key opens the exit question on option 0. Yes sets state -1 and the MIDlet ends.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SalidaTest {

	@Test
	public void exitAnsweredYesShowsTheBarAndEndsTheMIDlet() throws Exception {
		Juego.arrancarHastaMenu();
		Juego.pulsar(Juego.SOFT_DERECHA);
		Juego.esperarEstado(7);
		assertEquals(0, Juego.entero("opcionActual"));
		Juego.salirSi();
	}
}
