package br.gov.pi.tce.sagres.chave;

/**
 * The fields and getters that the key kinds share. A key's text is its fields separated by ";",
 * in the order in which IChave declares their getters; the last four are the same in every kind.
 */
public abstract class ChaveAbstrata implements IChave {

	protected String ug;
	protected String anoInicioVigencia;
	protected String mesInicioVigencia;
	protected String ano;
	protected String mesCompetencia;
	protected String mesRetorno;
	protected String diaInicial;
	protected String diaFinal;
	protected String chave;
	protected String dataCriacaoChave;
	protected String tipoChave;
	protected String usuarioCriacaoChave;
	protected String nOficio;

	/**
	 * Splits the text into its fields, or gives null when it does not hold quantidade of them.
	 */
	protected String[] separarCampos(String valorChave, int quantidade) {
		String[] campos = valorChave.split(";", -1);
		if (campos.length != quantidade) {
			return null;
		}
		this.chave = valorChave;
		return campos;
	}

	/**
	 * Reads the four fields that close every kind of key, from the given position on.
	 */
	protected IChave lerCriacao(String[] campos, int inicio) {
		this.dataCriacaoChave = campos[inicio];
		this.tipoChave = campos[inicio + 1];
		this.usuarioCriacaoChave = campos[inicio + 2];
		this.nOficio = campos[inicio + 3];
		return this;
	}

	public String getUg() {
		return ug;
	}

	public String getAnoInicioVigencia() {
		return anoInicioVigencia;
	}

	public String getMesInicioVigencia() {
		return mesInicioVigencia;
	}

	public String getAno() {
		return ano;
	}

	public String getMesCompetencia() {
		return mesCompetencia;
	}

	public String getMesRetorno() {
		return mesRetorno;
	}

	public String getDiaInicial() {
		return diaInicial;
	}

	public String getDiaFinal() {
		return diaFinal;
	}

	public String getChave() {
		return chave;
	}

	public String getDataCriacaoChave() {
		return dataCriacaoChave;
	}

	public String getTipoChave() {
		return tipoChave;
	}

	public String getUsuarioCriacaoChave() {
		return usuarioCriacaoChave;
	}

	public String getNOficio() {
		return nOficio;
	}
}
