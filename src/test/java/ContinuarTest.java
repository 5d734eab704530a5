/*
 * Checks that the campaign menu offers continue only after a level has been won. With nothing
 * saved, down leaves the cursor on option 0, and the right soft key goes back through state 2 to
 * the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinuarTest {

	@Test
	public void continueAfterARestartLoadsTheLevelAfterTheLastWon() throws Exception {
		Juego.arrancarHastaMenu();
		Juego.campana();
		// Nothing saved: only a new game
		assertEquals(0, Juego.entero("opcionActual"));
		Juego.pulsar(Juego.ABAJO);
		assertEquals(0, Juego.entero("opcionActual"));
		Juego.pulsar(Juego.SOFT_DERECHA);
		Juego.esperarEstado(2);
		Juego.pulsar(Juego.SOFT_DERECHA);
		Juego.esperarEstado(1);

		Juego.disparosEnemigos(false);
		Juego.nuevaPartida();
		Juego.ganarNivel1();
		Juego.pulsar(Juego.FUEGO);
		Juego.leerInforme();
		Juego.salirDelNivel();

		// A second arrancar restarts the MIDlet with the same record store. The won level is read
		// back, so the cursor opens on continue and fire loads nivel 1.
		Juego.arrancarHastaMenu();
		Juego.campana();
		assertEquals(1, Juego.entero("opcionActual"));
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(13);
		assertEquals(1, Juego.entero("nivel"));
		Juego.esperarEstado(12);
	}
}
