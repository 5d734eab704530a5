/*
 * Turns sound on in options, loads level 1 and exits. After a restart with the same record store,
 * sonido[0] is already true while the sound question is shown.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SonidoTest {

	@Test
	public void soundTurnedOnInOptionsIsReadAfterARestart() throws Exception {
		Juego.arrancarHastaMenu();
		Juego.pulsar(Juego.ABAJO);
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(4);
		Juego.pulsar(Juego.FUEGO);
		Juego.pulsar(Juego.SOFT_DERECHA);
		Juego.esperarEstado(1);
		assertEquals(true, ((boolean[]) Juego.get("sonido"))[0]);

		// Loading a level saves the settings
		Juego.nuevaPartida();
		Juego.salirDelNivel();

		Juego.arrancar();
		Juego.esperar("estadoCAF", 8);
		assertEquals(0, Juego.entero("estado"));
		assertEquals(true, ((boolean[]) Juego.get("sonido"))[0]);
	}
}
