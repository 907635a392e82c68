/*
 * Chooses a key class from the two-character type code that starts a file name, matched
 * case-insensitively against the IChave codes.
 */
package br.gov.pi.tce.sagres.chave;

public class ChaveFactory {

	public static IChave criarChave(String nomeSimplesArquivo) {
		// Names shorter than two characters throw StringIndexOutOfBoundsException.
		String tipo =  nomeSimplesArquivo.substring(0, 2);
		if (IChave.ID_CHAVE_INSTALACAO.equalsIgnoreCase(tipo) || IChave.ID_CHAVE_INSTALACAO_FOLHA.equalsIgnoreCase(tipo) || IChave.ID_CHAVE_INSTALACAO_INDEPENDENTES.equalsIgnoreCase(tipo)){
			return new ChaveInstalacao();
		}
		if (IChave.ID_CHAVE_RETORNO.equalsIgnoreCase(tipo) || IChave.ID_CHAVE_RETORNO_FOLHA.equalsIgnoreCase(tipo) || IChave.ID_CHAVE_RETORNO_INDEPENDENTES.equalsIgnoreCase(tipo)){
			return new ChaveRetorno();
		}
		if (IChave.ID_CHAVE_ESPECIAL.equalsIgnoreCase(tipo) || IChave.ID_CHAVE_ESPECIAL_FOLHA.equalsIgnoreCase(tipo)) {
			return new ChaveEspecial();
		}
		// Any other code, such as "09", returns null.
		return null;
	}

}
