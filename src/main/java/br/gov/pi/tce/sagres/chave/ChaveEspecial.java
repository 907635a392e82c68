/*
 * Nine-field key kind that reads the unit, year, month and a day range, then the four shared
 * creation fields starting at index 5.
 */
package br.gov.pi.tce.sagres.chave;

/**
 * ug;ano;mesCompetencia;diaInicial;diaFinal;dataCriacaoChave;tipoChave;usuarioCriacaoChave;nOficio
 */
public class ChaveEspecial extends ChaveAbstrata {

	/**
	 * Fills this object in place and returns it, or returns null with nothing changed when the
	 * count is not nine.
	 */
	public IChave decChave(String valorChave) {
		String[] campos = separarCampos(valorChave, 9);
		if (campos == null) {
			return null;
		}
		this.ug = campos[0];
		this.ano = campos[1];
		this.mesCompetencia = campos[2];
		this.diaInicial = campos[3];
		this.diaFinal = campos[4];
		return lerCriacao(campos, 5);
	}
}
