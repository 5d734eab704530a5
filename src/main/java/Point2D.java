/**
 * Punto en coordenadas del mundo o de pantalla.
 */
public class Point2D {

	short x;

	short y;

	public Point2D(int px, int py) {
		situar(px, py);
	}

	public Point2D(Point2D punto) {
		copiar(punto);
	}

	final void situar(int px, int py) {
		// Values outside the short range wrap, because the cast keeps only the low 16 bits.
		x = (short) px;
		y = (short) py;
	}

	final void copiar(Point2D punto) {
		x = punto.x;
		y = punto.y;
	}
}
