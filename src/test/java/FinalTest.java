import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class FinalTest {

	@Test
	public void winningLevelEightShowsTheEndingThenContinueStartsLevelOneAgain() throws Exception {
		Juego.arrancarHastaMenu();
		Juego.disparosEnemigos(false);
		// Saved progress: level 7 won, so the campaign continues with level 8
		Juego.set("nivelGuardado", (byte) 6);
		Juego.campana();
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(13);
		assertEquals(7, Juego.entero("nivel"));
		Juego.leerInforme();

		// The player is put just below the goal
		Object posicion = Juego.mundo("jugador.posicion");
		// cGame's classes come from the MIDlet's class loader, so situar is reached by reflection
		// with setAccessible.
		Method situar = posicion.getClass().getDeclaredMethod("situar", int.class, int.class);
		situar.setAccessible(true);
		situar.invoke(posicion, 64, 80);
		Juego.mantenerHasta(Juego.ARRIBA, () -> Juego.entero("estado") == 15);
		assertEquals(1, Juego.enteroMundo("jugador.resultado"));
		Juego.esperarEstado(15);
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(16);
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(17);
		// The ending has more than one page: one fire leaves the game in state 17.
		Juego.pulsar(Juego.FUEGO);
		assertEquals(17, Juego.entero("estado"));
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(0);
		Juego.esperarEstado(1);

		// The campaign is finished: continue starts it again at level 1
		Juego.campana();
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(12);
		assertEquals(0, Juego.entero("nivel"));
	}
}
