/**
 * El jugador: su posición en el mundo (centro de su borde inferior) y el resultado del nivel.
 */
public class cPlayer {

	Point2D posicion;

	// -1 mientras el nivel no se gana, 1 al llegar a la meta
	byte resultado = -1;

	public cPlayer(int x, int y) {
		// x and y are cut to short by Point2D; cWorld moves this same object in place every frame.
		posicion = new Point2D(x, y);
	}
}
