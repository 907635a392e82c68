/*
 * Declares the two-character type codes that start key file names and the contract a key exposes:
 * decChave turns a key string into an IChave, whose getters return its fields as strings.
 */
package br.gov.pi.tce.sagres.chave;

public interface IChave {
	
	/**
	 * ChaveFactory maps 01, 04 and 07 to ChaveInstalacao, 02, 05 and 08 to ChaveRetorno, and 03
	 * and 06 to ChaveEspecial.
	 */
	public final static String ID_CHAVE_INSTALACAO = "01";
	public final static String ID_CHAVE_RETORNO    = "02";
	public final static String ID_CHAVE_ESPECIAL   = "03";
	
	public final static String ID_CHAVE_INSTALACAO_FOLHA = "04";
	public final static String ID_CHAVE_RETORNO_FOLHA    = "05";
	public final static String ID_CHAVE_ESPECIAL_FOLHA   = "06";
	
	public final static String ID_CHAVE_INSTALACAO_INDEPENDENTES = "07";
	public final static String ID_CHAVE_RETORNO_INDEPENDENTES = "08";
	
	public IChave decChave(String valorChave);
	
	public String getUg();
	
	public String getAnoInicioVigencia();
	
	public String getMesInicioVigencia();
	
	public String getAno();
	
	public String getMesCompetencia();
	
	public String getMesRetorno();
	
	public String getDiaInicial();
	
	public String getDiaFinal();
	
	public String getChave();
	
	public String getDataCriacaoChave();
	
	public String getTipoChave();
	
	public String getUsuarioCriacaoChave();
	
	public String getNOficio();
	
}
