/*
 * Loses level 1 twice: first to enemy fire that never misses a chance, then by walking into the
 * enemy. Retrying reloads the level with the score at 0 and the player back at the start. The end
 * menu also reaches the exit question, and from there the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DerrotaTest {

	@Test
	public void aBulletOrAnEnemyEndsTheLevelAndItsMenuRetriesOrLeaves() throws Exception {
		Juego.arrancarHastaMenu();
		Juego.disparosEnemigos(true);
		Juego.nuevaPartida();
		int inicio = Juego.eje(Juego.mundo("jugador.posicion"), "y");

		// The enemy straight ahead fires down on the player
		Juego.esperarEstado(15);
		assertEquals(-1, Juego.enteroMundo("jugador.resultado"));
		Juego.disparosEnemigos(false);
		// The first fire leaves the defeat screen. The second picks the first option, retry, which
		// passes through loading (state 13) and the briefing again.
		Juego.pulsar(Juego.FUEGO);
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(13);
		Juego.leerInforme();
		assertEquals(0, Juego.enteroMundo("puntos"));
		assertEquals(inicio, Juego.eje(Juego.mundo("jugador.posicion"), "y"));

		// Walking into that enemy, past the pickup
		Juego.mantenerHasta(Juego.ARRIBA, () -> Juego.entero("estado") == 15);
		assertEquals(1, Juego.enteroMundo("puntos"));
		assertEquals(-1, Juego.enteroMundo("jugador.resultado"));
		Juego.esperarEstado(15);
		Juego.pulsar(Juego.FUEGO);
		Juego.pulsar(Juego.ARRIBA);
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(7);
		Juego.pulsar(Juego.SOFT_DERECHA);
		Juego.esperarEstado(15);
		Juego.pulsar(Juego.ABAJO);
		Juego.pulsar(Juego.FUEGO);
		// Choosing main menu passes through state 0 before reaching state 1.
		Juego.esperarEstado(0);
		Juego.esperarEstado(1);
	}
}
