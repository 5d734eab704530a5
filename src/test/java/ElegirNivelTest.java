import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ElegirNivelTest {

	@Test
	public void levelSelectBrowsesTheLevelsAndReplaysOnlyAWonOne() throws Exception {
		Juego.arrancarHastaMenu();
		Juego.disparosEnemigos(false);
		Juego.nuevaPartida();
		Juego.ganarNivel1();
		int segundos = Juego.entero("tiempoTranscurrido");
		Juego.pulsar(Juego.FUEGO);
		Juego.leerInforme();
		Juego.pausar();
		// Option 3 of the pause menu is the main menu.
		Juego.elegir(3, 0);
		Juego.esperarEstado(1);

		// Play, level select
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(2);
		Juego.elegir(1, 11);
		assertEquals(33, ((short[]) Juego.get("puntuaciones"))[0]);
		assertEquals(segundos, ((short[]) Juego.get("tiempos"))[0]);
		// -1 marks a level that has never been won.
		assertEquals(-1, ((short[]) Juego.get("puntuaciones"))[1]);
		// Left from level 1 wraps to level 8, index 7. Right twice comes round to index 1.
		Juego.pulsar(Juego.IZQUIERDA);
		assertEquals(7, Juego.entero("opcionActual"));
		Juego.pulsar(Juego.DERECHA);
		Juego.pulsar(Juego.DERECHA);
		assertEquals(1, Juego.entero("opcionActual"));
		// Level 2 is not won: fire does nothing
		Juego.pulsar(Juego.FUEGO);
		assertEquals(11, Juego.entero("estado"));

		Juego.pulsar(Juego.IZQUIERDA);
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(13);
		assertEquals(0, Juego.entero("nivel"));
		Juego.leerInforme();
		Juego.ganarNivel1();
		Juego.pulsar(Juego.FUEGO);
		// Winning a replayed level goes back to the main menu, not on to level 2.
		Juego.esperarEstado(0);
		Juego.esperarEstado(1);
		// The stored score is still 33 after the replay.
		assertEquals(33, ((short[]) Juego.get("puntuaciones"))[0]);
	}
}
