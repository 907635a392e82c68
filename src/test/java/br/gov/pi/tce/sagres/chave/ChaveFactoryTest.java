/*
 * Tests how ChaveFactory chooses a key class from a file-name prefix, and how each class parses
 * ';'-separated text, including the null result for a wrong field count.
 */
package br.gov.pi.tce.sagres.chave;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ChaveFactoryTest {

	@Test
	void prefixoEscolheOTipoDeChave() {
		// Each group of prefixes maps to one class, and an unlisted prefix such as 09 gives null.
		for (String prefixo : new String[] {"01", "04", "07"}) {
			assertEquals(ChaveInstalacao.class, ChaveFactory.criarChave(prefixo + "_123.txt").getClass());
		}
		for (String prefixo : new String[] {"02", "05", "08"}) {
			assertEquals(ChaveRetorno.class, ChaveFactory.criarChave(prefixo + "_123.txt").getClass());
		}
		for (String prefixo : new String[] {"03", "06"}) {
			assertEquals(ChaveEspecial.class, ChaveFactory.criarChave(prefixo + "_123.txt").getClass());
		}
		assertNull(ChaveFactory.criarChave("09_123.txt"));
	}

	/**
	 * Lists every getter except getChave in IChave order, so the fields a kind does not read show
	 * as null.
	 */
	private static String[] campos(IChave chave) {
		return new String[] {chave.getUg(), chave.getAnoInicioVigencia(), chave.getMesInicioVigencia(), chave.getAno(),
				chave.getMesCompetencia(), chave.getMesRetorno(), chave.getDiaInicial(), chave.getDiaFinal(),
				chave.getDataCriacaoChave(), chave.getTipoChave(), chave.getUsuarioCriacaoChave(), chave.getNOficio()};
	}

	@Test
	void cadaTipoLeSeusCamposNaOrdemDeIChave() {
		String texto = "123;2017;05;01/02/2017;01;maria;45/2017";
		IChave instalacao = ChaveFactory.criarChave("01.txt").decChave(texto);
		// getChave keeps the whole text exactly as it was given.
		assertEquals(texto, instalacao.getChave());
		// The installation kind fills the unit and the validity start, leaves the year, months and
		// days null, and ends with the four creation fields.
		assertArrayEquals(new String[] {"123", "2017", "05", null, null, null, null, null, "01/02/2017", "01", "maria", "45/2017"},
				campos(instalacao));

		// With eight fields, the year, competence month and return month follow the unit.
		IChave retorno = ChaveFactory.criarChave("02.txt").decChave("123;2017;05;06;01/02/2017;02;maria;45/2017");
		assertArrayEquals(new String[] {"123", null, null, "2017", "05", "06", null, null, "01/02/2017", "02", "maria", "45/2017"},
				campos(retorno));

		// With nine fields, the fourth and fifth fields are the day range.
		IChave especial = ChaveFactory.criarChave("03.txt").decChave("123;2017;05;10;20;01/02/2017;03;maria;45/2017");
		assertArrayEquals(new String[] {"123", null, null, "2017", "05", null, "10", "20", "01/02/2017", "03", "maria", "45/2017"},
				campos(especial));
	}

	@Test
	void textoComOutroNumeroDeCamposDaNulo() {
		// Six fields for an installation key, one short, give null.
		assertNull(ChaveFactory.criarChave("01.txt").decChave("123;2017;05;01/02/2017;01;maria"));
		// A nine-field text given to the eight-field return key also gives null.
		assertNull(ChaveFactory.criarChave("02.txt").decChave("123;2017;05;10;20;01/02/2017;03;maria;45/2017"));
	}
}
