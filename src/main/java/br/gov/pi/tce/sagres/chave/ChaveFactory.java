package br.gov.pi.tce.sagres.chave;

public class ChaveFactory {

	public static IChave criarChave(String nomeSimplesArquivo) {
		// Names under two characters throw here; the first two characters choose the key class.
		String tipo =  nomeSimplesArquivo.substring(0, 2);
		if ("01".equalsIgnoreCase(tipo) || "04".equalsIgnoreCase(tipo) || "07".equalsIgnoreCase(tipo)){
			return new ChaveInstalacao();
		}
		if ("02".equalsIgnoreCase(tipo) || "05".equalsIgnoreCase(tipo) || "08".equalsIgnoreCase(tipo)){
			return new ChaveRetorno();
		}
		if ("03".equalsIgnoreCase(tipo) || "06".equalsIgnoreCase(tipo)) {
			return new ChaveEspecial();
		}
		// Unmatched prefixes return null.
		return null;
	}

}
