import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * El nivel: los mapas de bloques que cGame carga en dataMapa, coordMapa y extraMapa, el
 * jugador y las balas. Un bloque es x, y y dos bytes: el cuadro en la imagen del mapa y el tipo
 * (0 decorado, 1 enemigo, 2 suministro, 3 meta). Los mapas 0 y 1 son bloques del juego de
 * bloques del nivel, con x, y en su esquina superior izquierda; los demás son sprites de 16x16
 * con x, y en el centro de su borde inferior, como el jugador.
 */
public class cWorld {

	// Límites de la cámara: el centro de la vista de 128x160
	short minX;

	short minY;

	short maxX;

	short maxY;

	// 1 en los desembarcos: los sprites se mecen con las olas
	byte efectoOnda;

	byte vidas;

	short puntos;

	// Enemigos y suministros cargados
	short puntosTotales;

	cPlayer jugador;

	// Tipos de bloque; un bloque eliminado pasa a QUITADO
	static final byte DECORADO = 0;

	static final byte ENEMIGO = 1;

	static final byte SUMINISTRO = 2;

	static final byte META = 3;

	static final byte QUITADO = -1;

	static final byte VELOCIDAD = 3;

	static final byte VELOCIDAD_BALA = 8;

	static final byte VELOCIDAD_BALA_ENEMIGA = 3;

	// Frames entre dos disparos del jugador
	static final byte PAUSA_DISPARO = 5;

	// Un enemigo a la vista dispara cuando random(FRECUENCIA_DISPARO) da 0
	static final byte FRECUENCIA_DISPARO = 60;

	static final Point2D TAMANO = new Point2D(16, 16);

	static final Point2D ORIGEN = new Point2D(0, 0);

	// Imagen del juego de bloques (13..16)
	private byte tileset;

	// Huecos de cGame.dataMapa que tiene el nivel
	private byte[] mapas;

	// Balas: centro y tipo (0 libre, 1 del jugador, 2 enemiga)
	private short[] balaX = new short[16];

	private short[] balaY = new short[16];

	private byte[] balaTipo = new byte[16];

	private byte recarga = 0;

	// El jugador mira a la izquierda
	private boolean izquierda = false;

	public cWorld(int imagenBloques) {
		tileset = (byte) imagenBloques;
	}

	// Fichero wN.bin: límites de la cámara, posición del jugador, efectoOnda y vidas
	final void cargarMundo(String fichero) throws IOException {
		// The resource is looked up through String's class, not through cWorld.
		InputStream is = fichero.getClass().getResourceAsStream(fichero);
		minX = (short) cGame.readShort(is);
		minY = (short) cGame.readShort(is);
		maxX = (short) cGame.readShort(is);
		maxY = (short) cGame.readShort(is);
		// x goes into a local so the file order, x then y, is plain at the call.
		int x = cGame.readShort(is);
		jugador = new cPlayer(x, cGame.readShort(is));
		// read() gives -1 at end of file, and the byte cast keeps it as -1.
		efectoOnda = (byte) is.read();
		vidas = (byte) is.read();
		is.close();
	}

	// Fichero meN.bin: cuántos mapas y, de cada uno, su hueco, sus filas y el máximo de bloques
	// de una fila; los bloques están en meN_hueco.bin
	final void cargarEventos(String fichero) throws IOException {
		InputStream is = fichero.getClass().getResourceAsStream(fichero);
		// Counts and sizes are single unsigned bytes, 0..255. At end of file read() gives -1 and
		// the array size throws.
		mapas = new byte[is.read()];
		for (int i = 0; i < mapas.length; i++) {
			int n = is.read();
			int filas = is.read();
			int maximo = is.read();
			mapas[i] = (byte) n;
			// Slot n in cGame's static arrays is replaced, so a slot listed twice keeps only its
			// last map.
			cGame.dataMapa[n] = new byte[filas];
			cGame.coordMapa[n] = new short[filas][maximo][2];
			cGame.extraMapa[n] = new byte[filas][maximo][2];
			// For "me1.bin" and slot 2 this reads "me1_2.bin": the last four characters are
			// dropped.
			cGame.loadMapInfo(fichero.substring(0, fichero.length() - 4) + "_" + n + ".bin", n, filas);

			for (int f = 0; f < filas; f++) {
				// dataMapa[n][f] is the block count of row f, filled by loadMapInfo. It can be at
				// most maximo, the length of the row arrays.
				for (int b = 0; b < cGame.dataMapa[n][f]; b++) {
					byte tipo = cGame.extraMapa[n][f][b][1];
					if (tipo == ENEMIGO || tipo == SUMINISTRO) {
						puntosTotales++;
					}
				}
			}
		}
		is.close();
	}

	/**
	 * Un frame del nivel: 1 si un enemigo o su bala toca al jugador, 2 si llega a la meta, 0 si
	 * no.
	 */
	final byte actualizar() {
		Point2D pos = jugador.posicion;

		// Keypad codes: '2' up, '8' down, '4' left, '6' right, '5' fire. teclaP holds one code, so
		// there is one action per frame.
		switch (cGame.teclaP) {
			case 50:
				pos.y -= VELOCIDAD;
				break;
			case 56:
				pos.y += VELOCIDAD;
				break;
			case 52:
				pos.x -= VELOCIDAD;
				izquierda = true;
				break;
			case 54:
				pos.x += VELOCIDAD;
				izquierda = false;
				break;
			case 53:
				if (recarga == 0) {
					// The shot starts 16 above the feet, at the top of the 16-pixel sprite.
					disparar(pos.x, pos.y - 16, (byte) 1);
					recarga = PAUSA_DISPARO;
					cGame.playMusic(14);
				}
				break;
		}
		// This counts down on every frame, pressed or not. After a shot it reaches 0 four frames
		// later, so fire works again on the fifth.
		if (recarga > 0) {
			recarga--;
		}

		// Dentro del mundo: los límites de la cámara más media vista
		if (pos.x < minX - 64 + 8)
			pos.x = (short) (minX - 64 + 8);
		// With minX 64, x stops at 8: half the sprite width inside the left edge of the view. The
		// right edge works the same way.
		if (pos.x > maxX + 64 - 8)
			pos.x = (short) (maxX + 64 - 8);
		// y is the feet, so the top limit keeps the whole 16-pixel sprite in view. At the bottom
		// the feet may reach the edge.
		if (pos.y < minY - 80 + 16)
			pos.y = (short) (minY - 80 + 16);
		if (pos.y > maxY + 80)
			pos.y = (short) (maxY + 80);

		// La cámara deja ver más por delante del jugador
		cGame.moverCamara(pos.x, pos.y - 40);

		// Las balas avanzan; fuera de la vista se pierden
		for (int i = 0; i < balaTipo.length; i++) {
			if (balaTipo[i] != 0) {
				// Player shots rise 8 pixels a frame and enemy shots fall 3, the same speed as the
				// player.
				balaY[i] += (balaTipo[i] == 1) ? -VELOCIDAD_BALA : VELOCIDAD_BALA_ENEMIGA;
				// Only y is checked against the view, because balaX never changes after disparar.
				if (balaY[i] < cGame.camaraIzquierdaY || balaY[i] > cGame.camaraDerechaY) {
					balaTipo[i] = 0;
				} else if (balaTipo[i] == 2 && dentro(balaX[i], balaY[i], pos.x, pos.y)) {
					// A hit ends the frame at once: the remaining bullets and blocks are not moved
					// or checked this frame.
					return 1;
				}
			}
		}

		// Los bloques de las filas a la vista
		for (int m = 0; m < mapas.length; m++) {
			int n = mapas[m];
			// Rows are 16 pixels high, so a view from y 160 to 319 scans rows 10 to 19, and never
			// past the last row.
			int ultima = Math.min(cGame.camaraDerechaY / 16, cGame.dataMapa[n].length - 1);
			// Division truncates toward zero, so a camera above the world can give a negative row;
			// max keeps it at 0.
			for (int f = Math.max(cGame.camaraIzquierdaY / 16, 0); f <= ultima; f++) {
				for (int b = 0; b < cGame.dataMapa[n][f]; b++) {
					byte[] extra = cGame.extraMapa[n][f][b];
					int x = cGame.coordMapa[n][f][b][0];
					int y = cGame.coordMapa[n][f][b][1];
					// Maps 0 and 1 store the top-left corner. The other maps already store the
					// bottom centre, like the player.
					if (n < 2) {
						// Bloque: del borde superior izquierdo al centro del inferior
						x += 8;
						y += 16;
					}
					// A touch is under 16 pixels between bottom centres on both axes, so two 16x16
					// sprites overlapping by one pixel count.
					boolean toca = Math.abs(x - pos.x) < 16 && Math.abs(y - pos.y) < 16;
					switch (extra[1]) {
						case ENEMIGO:
							for (int i = 0; i < balaTipo.length; i++) {
								// One bullet removes one enemy, and the break stops another bullet
								// from scoring the same block.
								if (balaTipo[i] == 1 && dentro(balaX[i], balaY[i], x, y)) {
									balaTipo[i] = 0;
									// QUITADO matches no case, so the block is never checked again
									// and dibujar skips it.
									extra[1] = QUITADO;
									puntos++;
									cGame.playMusic(15);
									break;
								}
							}
							// An enemy removed just now can no longer touch the player or shoot.
							if (extra[1] == ENEMIGO) {
								if (toca) {
									return 1;
								}
								if (cGame.random(FRECUENCIA_DISPARO) == 0) {
									disparar(x, y, (byte) 2);
								}
							}
							break;
						case SUMINISTRO:
							if (toca) {
								extra[1] = QUITADO;
								puntos++;
								cGame.playMusic(16);
							}
							break;
						case META:
							if (toca) {
								// resultado stays -1 on a fall, which lets a win be told apart
								// from a defeat.
								jugador.resultado = 1;
								return 2;
							}
							break;
					}
				}
			}
		}
		return 0;
	}

	// La bala (centro bx, by) dentro del sprite de 16x16 con borde inferior en (x, y)
	private static boolean dentro(int bx, int by, int x, int y) {
		// The centre must be within x±8 and the 16 pixels above the bottom edge. For y 100, by
		// must be 85..100.
		return Math.abs(bx - x) < 8 && by > y - 16 && by <= y;
	}

	private void disparar(int x, int y, byte tipo) {
		// With all 16 slots busy the shot is dropped without an error.
		for (int i = 0; i < balaTipo.length; i++) {
			if (balaTipo[i] == 0) {
				balaX[i] = (short) x;
				balaY[i] = (short) y;
				balaTipo[i] = tipo;
				return;
			}
		}
	}

	final void dibujar(Graphics gfx) {
		cGame.dibujarFondo(gfx);

		for (int m = 0; m < mapas.length; m++) {
			int n = mapas[m];
			// Hueco de mapa a imagen: 0 y 1 el juego de bloques, 2..8 las 18..24, 9..17 la 25
			// y 18..21 la 26
			byte imagen = (byte) (n < 2 ? tileset : n <= 8 ? n + 16 : n <= 17 ? 25 : 26);
			int ultima = Math.min(cGame.camaraDerechaY / 16, cGame.dataMapa[n].length - 1);
			for (int f = Math.max(cGame.camaraIzquierdaY / 16, 0); f <= ultima; f++) {
				for (int b = 0; b < cGame.dataMapa[n][f]; b++) {
					byte[] extra = cGame.extraMapa[n][f][b];
					short[] coord = cGame.coordMapa[n][f][b];
					if (extra[1] == QUITADO) {
						continue;
					}
					if (n < 2) {
						Point2D p = cGame.toScreenAt(coord[0], coord[1]);
						cGame.dibujarImagen(gfx, imagen, p.x, p.y, extra[0]);
					} else {
						gfx.setClip(cGame.translacionX, cGame.translacionY, 128, 160);
						cGame.dibujarSprite(gfx, (byte) b, imagen, coord[0], coord[1], TAMANO,
								new Point2D(extra[0] * 16, 0), true);
					}
				}
			}
		}

		for (int i = 0; i < balaTipo.length; i++) {
			if (balaTipo[i] != 0) {
				// Centre minus 4 gives the corner. Frame tipo - 1 is 0 for player shots and 1 for
				// enemy shots.
				Point2D p = cGame.toScreenAt(balaX[i] - 4, balaY[i] - 4);
				cGame.dibujarImagen(gfx, 3, p.x, p.y, balaTipo[i] - 1);
			}
		}

		Point2D pos = jugador.posicion;
		gfx.setClip(cGame.translacionX, cGame.translacionY, 128, 160);
		// izquierda keeps the last horizontal move, so the player still faces left while moving up
		// or down.
		if (izquierda) {
			cGame.dibujarSpriteVolteado(gfx, (byte) 0, (byte) 17, pos.x, pos.y, TAMANO, ORIGEN, true);
		} else {
			cGame.dibujarSprite(gfx, (byte) 0, (byte) 17, pos.x, pos.y, TAMANO, ORIGEN, true);
		}
	}

	/**
	 * After this the world can be neither updated nor drawn, because these fields are null.
	 */
	final void destruir() {
		jugador = null;
		mapas = null;
		balaX = null;
		balaY = null;
		balaTipo = null;
	}
}
