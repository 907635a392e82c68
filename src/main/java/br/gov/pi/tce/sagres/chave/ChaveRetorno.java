/*
 * Eight-field key kind that reads the unit, year, competence month and return month, then the
 * creation fields from index 4. Any other count gives null.
 */
package br.gov.pi.tce.sagres.chave;

/**
 * ug;ano;mesCompetencia;mesRetorno;dataCriacaoChave;tipoChave;usuarioCriacaoChave;nOficio
 */
public class ChaveRetorno extends ChaveAbstrata {

	public IChave decChave(String valorChave) {
		String[] campos = separarCampos(valorChave, 8);
		if (campos == null) {
			return null;
		}
		this.ug = campos[0];
		this.ano = campos[1];
		this.mesCompetencia = campos[2];
		this.mesRetorno = campos[3];
		return lerCriacao(campos, 4);
	}
}
