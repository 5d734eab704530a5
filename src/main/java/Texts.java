/**
 * Textos de los menús y mensajes en UTF-8, leídos por cGame.getText. La fuente sólo tiene
 * A-Z, Ñ, 0-9, espacio y , . ; : ¡ ! ¿ ? < > -, así que van en mayúsculas y sin tildes.
 */
public class Texts {

	// Sin uso
	static byte[][] generales = {};

	/**
	 * The empty texts at 1 and 3 hold their places; removing one would shift the index of every
	 * later message.
	 */
	static byte[][] mensajes = { t("NIVEL NO COMPLETADO"), t(""), t("CARGANDO"), t(""),
			t("SALIENDO"), t("NORMANDIA"), t("DE"), t("SEG") };

	/**
	 * Eight levels in campaign order. descripcionesNiveles must keep the same count and order.
	 */
	static byte[][] nombresNiveles = { t("PLAYA DE OMAHA"), t("PLAYA DE UTAH"),
			t("LOS SETOS"), t("CARENTAN"), t("CHERBURGO"), t("CAEN"), t("SAINT LO"),
			t("FALAISE") };

	/**
	 * Entry i describes level i of nombresNiveles.
	 */
	static byte[][] descripcionesNiveles = { t("LLEGA A LA PLAYA BAJO EL FUEGO."),
			t("ABRE PASO DESDE EL MAR."), t("AVANZA ENTRE LOS SETOS."),
			t("TOMA EL CRUCE DEL PUEBLO."), t("LIBERA EL PUERTO."), t("ENTRA EN LA CIUDAD."),
			t("ROMPE EL FRENTE."), t("CIERRA LA BOLSA.") };

	// Una página es texto o segmentos "desplazamiento%texto&"
	static byte[][][] menus = {
			// 0 sonido
			{ t("¿ACTIVAR EL SONIDO?"), t("SI"), t("NO") },
			// 1 menú principal
			{ t(""), t("JUGAR"), t("OPCIONES"), t("AYUDA"), t("CREDITOS"), t("SALIR") },
			// 2 jugar
			{ t("JUGAR"), t("CAMPAÑA"), t("ELEGIR NIVEL") },
			// 3 campaña
			{ t("CAMPAÑA"), t("NUEVA PARTIDA"), t("CONTINUAR") },
			// 4 opciones
			{ t("OPCIONES"), t("SI"), t("NO"), t("SONIDO"), t(""), t(""), t(""), t("VOLVER") },
			// 5 ayuda
			{ t("AYUDA"),
					t("0%MUEVE AL SOLDADO CON LAS FLECHAS.&8%DISPARA CON EL BOTON CENTRAL O CON EL 5.&"),
					t("0%DERRIBA ENEMIGOS Y RECOGE SUMINISTROS: CADA UNO ES UN PUNTO.&8%LLEGA A LA BANDERA PARA ACABAR EL NIVEL.&"),
					t("SI TE TOCA UN ENEMIGO O UNA BALA, CAES. LA TECLA IZQUIERDA PARA EL JUEGO.") },
			// 6 créditos
			{ t("CREDITOS"), t("NORMANDIA, UN JUEGO DE ACCION PARA MOVILES."),
					t("EL ARTE Y LA MUSICA SON PROVISIONALES.") },
			// 7 salir
			{ t("¿SALIR DEL JUEGO?"), t("SI"), t("NO") },
			// 8 sin uso
			{},
			// 9 pausa
			{ t("CONTINUAR"), t("OPCIONES"), t("AYUDA"), t("MENU PRINCIPAL"), t("SALIR") },
			// 10 introducción
			{ t("EL DIA D"),
					t("0%6 DE JUNIO DE 1944.&8%LOS ALIADOS CRUZAN EL CANAL.&"),
					t("TU UNIDAD VA EN LA PRIMERA OLEADA. ROMPE LAS DEFENSAS Y AVANZA TIERRA ADENTRO.") },
			// 11 elegir nivel
			{ t("ELEGIR NIVEL"), t("PUNTOS"), t("TIEMPO"), t(""), t("RANGO") },
			// 12 a 14 sin uso
			{}, {}, {},
			// 15 fin del nivel
			{ t("¡NIVEL SUPERADO!"), t("HAS CAIDO"), t("¿QUE HACER?"), t("REINTENTAR"),
					t("MENU PRINCIPAL"), t("SALIR") },
			// 16 resultados; los rangos de peor a mejor
			{ t("RESULTADOS"), t("PUNTOS"), t("TIEMPO"), t("RANGO"), t("SOLDADO"), t("CABO"),
					t("SARGENTO"), t("TENIENTE"), t("CAPITAN"), t("CORONEL") },
			// 17 final
			{ t("VICTORIA"), t("NORMANDIA ES LIBRE. TU UNIDAD HA CUMPLIDO."),
					t("0%FIN.&8%GRACIAS POR JUGAR.&") } };

	// Texto en bytes UTF-8
	private static byte[] t(String texto) {
		try {
			// UTF-8 stores Ñ, ¡ and ¿ as two bytes each, so a text's byte length can exceed its
			// character count.
			return texto.getBytes("UTF-8");
		} catch (Exception ex) {
			// A failed encoding gives an empty text instead of an exception while the class
			// initialises.
			return new byte[0];
		}
	}
}
