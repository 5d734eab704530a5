/*
 * Starts the MIDlet and waits for the sound question in state 0. Up then fire answers yes, and
 * sonido[0] is true once the main menu (state 1) shows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArranqueTest {

	@Test
	public void startAnswersTheSoundQuestionAndOpensTheMainMenu() throws Exception {
		Juego.arrancar();
		Juego.esperar("estadoCAF", 8);
		assertEquals(0, Juego.entero("estado"));
		Juego.pulsar(Juego.ARRIBA);
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(1);
		assertEquals(true, ((boolean[]) Juego.get("sonido"))[0]);
	}
}
