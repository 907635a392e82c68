/*
 * Seven-field key kind that reads the unit and the validity start year and month, then the shared
 * creation fields from index 3. Any other count gives null and leaves the object unchanged.
 */
package br.gov.pi.tce.sagres.chave;

/**
 * ug;anoInicioVigencia;mesInicioVigencia;dataCriacaoChave;tipoChave;usuarioCriacaoChave;nOficio
 */
public class ChaveInstalacao extends ChaveAbstrata {

	public IChave decChave(String valorChave) {
		String[] campos = separarCampos(valorChave, 7);
		if (campos == null) {
			return null;
		}
		this.ug = campos[0];
		this.anoInicioVigencia = campos[1];
		this.mesInicioVigencia = campos[2];
		return lerCriacao(campos, 3);
	}
}
