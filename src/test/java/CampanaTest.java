import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampanaTest {

	private static int x() throws Exception {
		return Juego.eje(Juego.mundo("jugador.posicion"), "x");
	}

	@Test
	public void newGamePlaysLevelOneToItsResultsAndGoesOnToLevelTwo() throws Exception {
		Juego.arrancarHastaMenu();
		Juego.disparosEnemigos(false);
		Juego.nuevaPartida();
		assertEquals(0, Juego.entero("nivel"));
		int inicio = x();
		// A step right and back checks that the keys move the player before the level is played.
		Juego.mantenerHasta(Juego.DERECHA, () -> x() > inicio + 4);
		Juego.mantenerHasta(Juego.IZQUIERDA, () -> x() <= inicio);

		// Level 1 has a pickup, then an enemy straight ahead of the start
		int camara = Juego.eje(Juego.get("camara"), "y");
		Juego.ganarNivel1();
		assertEquals(1, Juego.enteroMundo("jugador.resultado"));
		// Reaching the goal moved the camera more than 200 pixels up from the start.
		assertTrue(Juego.eje(Juego.get("camara"), "y") < camara - 200);
		// One of its four enemies and one of its two pickups: 2 points of 6
		assertEquals(33, Juego.enteroMundo("puntos"));
		int segundos = Juego.entero("tiempoTranscurrido");
		assertTrue(segundos > 0 && segundos < 60);

		Juego.pulsar(Juego.FUEGO);
		// nivel is already 1 by state 13, while the next level loads.
		Juego.esperarEstado(13);
		assertEquals(1, Juego.entero("nivel"));
		Juego.esperarEstado(12);
	}
}
