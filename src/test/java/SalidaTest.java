import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SalidaTest {

	@Test
	public void exitAnsweredYesShowsTheBarAndEndsTheMIDlet() throws Exception {
		Juego.arrancarHastaMenu(false);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Juego.pulsar(Juego.SOFT_DERECHA);
		Juego.esperarEstado(7);
		assertEquals(0, Juego.entero("opcionActual"));
		Juego.pulsar(Juego.FUEGO);
		Juego.esperarEstado(8);
		Juego.esperar("estado", -1);
		long fin = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < fin)
			Thread.sleep(20);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
