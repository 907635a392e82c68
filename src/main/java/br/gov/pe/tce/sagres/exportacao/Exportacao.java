/*
 * Exports the rows of each entity class flagged for export into numbered XML files, then packages
 * them. The constructor loads the ClasseExportacao rows marked 'S' and starts a fresh transaction.
 * processar walks that list: it resolves each entity type by name, registers XStream aliases and
 * omitted fields, reads rows in id-ordered pages of 3500, and appends each page as one XML file in
 * the export directory. Afterwards every XML file in that directory is zipped and deleted, and an
 * MD5 of that zip goes to hash.txt. Both files go into dados.zip, which Zipper then turns into the
 * final archive with SENHA_ZIP_EXPORTACAO. Status, count and totals are written back onto each
 * ClasseExportacao, and messages for the user collect in listaLog.
 */
package br.gov.pe.tce.sagres.exportacao;

import br.gov.pe.tce.sagres.entity.v2017.ClasseExportacao;
import br.gov.pe.tce.sagres.entity.v2017.Empresa;
import br.gov.pe.tce.sagres.entity.v2017.EmpresaView;
import br.gov.pe.tce.sagres.entity.v2017.EntityTCE;
import br.gov.pe.tce.sagres.entity.v2017.ItemLancamentoContabil;
import br.gov.pe.tce.sagres.entity.v2017.ItemLancamentoContabilView;
import br.gov.pe.tce.sagres.entity.v2017.UnidadeGestora;
import br.gov.pe.tce.sagres.importacao.ArquivoTexto;
import br.gov.pe.tce.sagres.importacao.AtributoChave;
import br.gov.pe.tce.sagres.importacao.MapeamentoIndireto;
import br.gov.pe.tce.sagres.importacao.Somar;
import br.gov.pi.tce.sagres.utils.OperadorRC4;
import br.gov.pi.tce.sagres.utils.Zipper;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipException;

import javax.persistence.EntityManager;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NoResultException;
import javax.persistence.Transient;
import javax.swing.JProgressBar;

import org.apache.log4j.Logger;

/**
 * One instance shares a single XStream across all classes it exports, so aliases and omitted
 * fields registered for one class stay in effect for every class exported after it.
 */
public class Exportacao {

    /**
     * Used both as the query page size and as the number of objects per XML file; 8000 rows, for
     * example, give three files of 3500, 3500 and 1000 objects.
     */
    public static final int TAMANHO_BLOCO_PROCESSAMENTO = 3500;
    private EntityManager entityManager;
    private File diretorioExportacao;
    private List<String> listaLog;
    private List<ClasseExportacao> listaTabelas;
    private XStream xStream;
    private UnidadeGestora unidadeGestora;
    /**
     * "/" when the os.name property contains LINUX in any case, a backslash otherwise; only the
     * XML file paths use it, while the zip and hash paths use the file.separator property.
     */
    private final String SEPARADOR_DIRETORIO = System.getProperty("os.name").toUpperCase().contains("LINUX") ? "/" : "\\";
    public static final String SENHA_ZIP_EXPORTACAO = "<SENHA_ZIP_EXPORTACAO>";
    private Logger log = Logger.getLogger(Exportacao.class);

    /**
     * The table list is read before the transaction handling, through the same EntityManager; any
     * active transaction is then rolled back and a new one begun, so later queries start from a
     * clean transaction.
     */
    public Exportacao(EntityManager em, File diretorioExportacao, UnidadeGestora unidadeGestora) {
        this.xStream = new XStream();
        this.entityManager = em;
        this.diretorioExportacao = diretorioExportacao;
        this.listaLog = new ArrayList<String>();
        this.listaTabelas = getClassesExportacao();
        this.unidadeGestora = unidadeGestora;
        if (entityManager.getTransaction().isActive()) {
            entityManager.getTransaction().rollback();
        }
        entityManager.getTransaction().begin();
    }

    /**
     * Variant without a progress bar. Unlike processar(JProgressBar), it registers no Empresa
     * alias and does no per-month pass when the reference month is 13.
     */
    public void processar() throws Exception {
        for (ClasseExportacao c : getListaTabelas()) {
            System.out.print(c.getNomeClasse());
            log("   ");
            log("Gerando arquivo " + c.getNomeClasse() + ".xml");
            exportarView(c);
        }
        // recuperarArquivos returns every .xml file directly in the export directory, so files
        // left there by earlier runs are zipped along with this run's output.
        List<File> arquivos = Arrays.asList(recuperarArquivos());
        // compactar deletes the XML files once they are zipped, or once zipping fails.
        File arquivoCompactado = compactar(arquivos);
        File arquivoHash = geraHash(arquivoCompactado);
        Zipper zip = new Zipper();
        // Intermediate archive that holds arquivos.zip and hash.txt before the password step.
        File dados = new File(this.diretorioExportacao.getAbsolutePath() + System.getProperty("file.separator") + "dados.zip");
        File[] files = {arquivoCompactado, arquivoHash};
        try {
            zip.criarZip(dados, files);
            zip.fecharZip();
            // Final name is code + two-digit month + year + "RC.zip"; e.g. code 123, month 3, year
            // 2017 gives "123032017RC.zip", and month 12 gives "123122017RC.zip".
            zip.addPasswordAndClose(this.diretorioExportacao.getAbsolutePath() + System.getProperty("file.separator") + unidadeGestora.getCodigoUG() + (unidadeGestora.getMesReferencia() > 9 ? unidadeGestora.getMesReferencia() : "0" + unidadeGestora.getMesReferencia()) + unidadeGestora.getAnoReferencia() + "RC.zip", dados.getAbsolutePath(), SENHA_ZIP_EXPORTACAO);
        } catch (ZipException ex) {
            log("  ");
            log("N\u00c3\u00a3o foi poss\u00c3\u00advel gerar o arquivo com os dados da exportaÃ§Ã£o.");
            log("Verifique se o sistema possui permissÃ£o de escrita na pasta de ExportaÃ§Ã£o.");
            // The thrown exception has an empty message, so the reason a caller can show is the
            // text just appended to listaLog.
            throw new Exception("");
        } catch (IOException ex) {
            log("  ");
            log("N\u00c3\u00a3o foi poss\u00c3\u00advel gerar o arquivo com os dados da exportaÃ§Ã£o.");
            log("Verifique se o sistema possui permissÃ£o de escrita na pasta de ExportaÃ§Ã£o.");
            throw new Exception("");
        }
        // These deletions are reached only when packaging succeeds; after an exception both files
        // stay in the export directory.
        arquivoHash.delete();
        arquivoCompactado.delete();
    }

    /**
     * Variant that reports progress through the bar's text. It is otherwise the same as
     * processar() apart from the Empresa alias and the month 13 pass below.
     */
    public void processar(JProgressBar jPBWait) throws Exception {
        // Registered before any class is exported, so EmpresaView objects are written under the
        // element name Empresa.
        xStream.alias(Empresa.class.getSimpleName(), EmpresaView.class);

        for (ClasseExportacao c : getListaTabelas()) {
            System.out.print("Exportando dados <<" + c.getNomeClasse());
            jPBWait.setString("Exportando dados <<" + c.getNomeClasse() + ">>");
            jPBWait.repaint();
            log("   ");
            log("Gerando arquivo " + c.getNomeClasse() + ".xml");
            exportarView(c);
        }

        // When the reference month is 13, MovimentoCredorDevedor is exported again once for each
        // month from 1 to 12, into files whose names carry "Antigo" and the month.
        if (unidadeGestora.getMesReferencia() == 13) {

            for (int mes = 1; mes <= 12; mes++) {
                // A new, unsaved ClasseExportacao is built for each month, so the status and count
                // set on it do not reach any entry of listaTabelas.
                ClasseExportacao ce = new ClasseExportacao();
                ce.setNomeClasse("MovimentoCredorDevedor");

                exportarView(ce, mes);
            }
        }

        List<File> arquivos = Arrays.asList(recuperarArquivos());
        File arquivoCompactado = compactar(arquivos);
        File arquivoHash = geraHash(arquivoCompactado);
        Zipper zip = new Zipper();
        File dados = new File(this.diretorioExportacao.getAbsolutePath() + System.getProperty("file.separator") + "dados.zip");
        File[] files = {arquivoCompactado, arquivoHash};
        try {

            zip.criarZip(dados, files);
            zip.fecharZip();
            zip.addPasswordAndClose(this.diretorioExportacao.getAbsolutePath() + System.getProperty("file.separator") + unidadeGestora.getCodigoUG() + (unidadeGestora.getMesReferencia() > 9 ? unidadeGestora.getMesReferencia() : "0" + unidadeGestora.getMesReferencia()) + unidadeGestora.getAnoReferencia() + "RC.zip", dados.getAbsolutePath(), SENHA_ZIP_EXPORTACAO);
        } catch (ZipException ex) {
            log("  ");
            log("N\u00c3\u00a3o foi poss\u00c3\u00advel gerar o arquivo com os dados da exportaÃ§Ã£o.");
            log("Verifique se o sistema possui permissÃ£o de escrita na pasta de ExportaÃ§Ã£o.");
            throw new Exception("");
        } catch (IOException ex) {
            log("  ");
            log("N\u00c3\u00a3o foi poss\u00c3\u00advel gerar o arquivo com os dados da exportaÃ§Ã£o.");
            log("Verifique se o sistema possui permissÃ£o de escrita na pasta de ExportaÃ§Ã£o.");
            throw new Exception("");
        }
        arquivoHash.delete();
        arquivoCompactado.delete();
    }


    /**
     * Writes one page to nomeClasse + sequencial + ".xml", e.g. "Empenho1.xml". A new file is
     * written as ISO-8859-1 bytes. An existing file is appended to through FileWriter, which uses
     * the platform default encoding.
     */
    private File gravarArquivoXml(ClasseExportacao classeExportacao, String xml, int sequencial) {

        try {
            if (sequencial == 1) {
                // removeArquivos matches by name prefix, so page 1 also deletes the XML files of
                // any other class whose name starts with this class's name.
                removeArquivos(classeExportacao.getNomeClasse()); // REMOVE OS ARQUIVOS DA MESMA CLASSE CASO JÁ EXISTAM. DO CONTRÁRIO, MESCLA AS INFORMAÇÕES DE EXPORTAÇÕES
            }
            File file = new File(this.diretorioExportacao.getAbsolutePath() + this.SEPARADOR_DIRETORIO + classeExportacao.getNomeClasse() + sequencial + ".xml");
            if (!file.exists()) {
                FileOutputStream fs = new FileOutputStream(file); // PRIMEIRA VEZ
                byte[] arquivo = xml.getBytes("ISO-8859-1");
                fs.write(arquivo);
                fs.flush();
                fs.close();
            } else {
                BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
                out.write(xml);
                out.close();
            }
            return file;
        } catch (IOException ex) {
            // The failure is logged and thrown on, so the class is not marked OK.
            log.error("Erro ao abrir arquivo "  + classeExportacao.getNomeClasse() + ".xml", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Month variant: the name is nomeClasse + sequencial + "Antigo" + mes + ".xml", e.g.
     * "MovimentoCredorDevedor1Antigo5.xml". It never clears older files, so a file of the same
     * name still present in the directory is appended to.
     */
    private File gravarArquivoXml(ClasseExportacao classeExportacao, String xml, int sequencial, int mes) {

        try {
            File file = new File(this.diretorioExportacao.getAbsolutePath() + this.SEPARADOR_DIRETORIO + classeExportacao.getNomeClasse() + sequencial + "Antigo" + mes + ".xml");
            if (!file.exists()) {

                FileOutputStream fs = new FileOutputStream(file, false); // PRIMEIRA VEZ
                byte[] arquivo = xml.getBytes("ISO-8859-1");
                fs.write(arquivo);
                fs.flush();
                fs.close();
            } else {
                BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
                out.write(xml);
                out.close();
            }
            return file;
        } catch (IOException ex) {
            log.error("Erro ao abrir arquivo "  + classeExportacao.getNomeClasse() + ".xml", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * On failure the XML files are deleted anyway and the error is thrown on.
     */
    private File compactar(List<File> arquivos) throws IOException {
        // The path is passed with a trailing separator because compacta appends "arquivos.zip"
        // directly to it.
        try {
            return compacta(arquivos, this.diretorioExportacao.getAbsolutePath() + System.getProperty("file.separator"));
        } catch (ZipException ex) {
            log("  ");
            log("N\u00c3\u00a3o foi poss\u00c3\u00advel gerar o arquivo com os dados da exportaÃ§Ã£o.");
            log("  ");
            log("Verifique se o sistema possui permissÃ£o de escrita na pasta de ExportaÃ§Ã£o.");
            apagarArquivos(arquivos);
            throw ex;
        } catch (IOException ex) {
            log("  ");
            log("N\u00c3\u00a3o foi poss\u00c3\u00advel gerar o arquivo com os dados da exportaÃ§Ã£o.");
            log("  ");
            log("Verifique se o sistema possui permissÃ£o de escrita na pasta de ExportaÃ§Ã£o.");
            apagarArquivos(arquivos);
            throw ex;
        }
    }

    /**
     * Reads the whole zip into memory, writes its MD5 as 32 lowercase hex characters to hash.txt
     * and returns that file; on a missing algorithm or an I/O failure it returns null.
     */
    private File geraHash(File arquivoZip) {
        try {
            File saida = new File(this.diretorioExportacao.getAbsolutePath() + System.getProperty("file.separator") + "hash.txt");
            byte[] arq = OperadorRC4.getBytesFromFile(arquivoZip);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] resultado = md5.digest(arq);
            String hash = converteMd5(resultado);
            ArquivoTexto arqTexto = new ArquivoTexto(saida);
            arqTexto.gravar(hash);
            return saida;
        } catch (NoSuchAlgorithmException ex) {
            return null;
        } catch (IOException ex) {
            log("  ");
            log("N\u00c3\u00a3o foi poss\u00c3\u00advel gerar o arquivo Hash com os dados da exportaÃ§Ã£o.");
            log("Verifique se o sistema possui permissÃ£o de escrita na pasta de ExportaÃ§Ã£o.");
            return null;
        }
    }

    /**
     * Turns each of the 16 MD5 bytes into two lowercase hex digits, high nibble first; byte 0xA7
     * becomes 167, and 167/16 = 10 gives 'a' while 167%16 = 7 gives '7', so the pair is "a7".
     */
    private String converteMd5(byte[] codigo) {
        final String hexDigits = "0123456789abcdef";
        StringBuffer sbuffer = new StringBuffer();
        int i, j;
        for (i = 0; i < 16; i++) {
            // Masking with 0xff turns the signed byte into 0..255; without it, byte 0xA7 would
            // stay -89 and give a negative index into hexDigits.
            j = (codigo[i] & 0xff);
            sbuffer.append(hexDigits.charAt(j / 16));
            sbuffer.append(hexDigits.charAt(j % 16));
        }

        return String.valueOf(sbuffer);
    }

    /**
     * Creates arquivos.zip from the given files, then deletes the source files as soon as the zip
     * call returns.
     */
    private File compacta(List<File> arquivos, String path) throws ZipException, IOException {
        Zipper zip = new Zipper();
        File arquivoCompactado = new File(path + "arquivos.zip");
        zip.criarZip(arquivoCompactado, arquivos);
        apagarArquivos(arquivos);
        return arquivoCompactado;
    }

    private void apagarArquivos(List<File> arquivos) {
        for (File f : arquivos) {
            f.delete();
        }
    }

    /**
     * Resolves the entity type from the class name in the v2017 package, except
     * ItemLancamentoContabil, which is read from ItemLancamentoContabilView. A
     * ClassNotFoundException goes only to log4j, and the export moves on to the next class. Any
     * other exception is added to listaLog and rethrown unchecked, which ends processar.
     */
    private void exportarView(
            ClasseExportacao classeExportacao) {
        try {
            Class classe;
            
            if(classeExportacao.getNomeClasse().equals(ItemLancamentoContabil.class.getSimpleName())) {
            	classe = ItemLancamentoContabilView.class; // pegar a tabela VIEW!!!
            }
            else
            	classe = Class.forName("br.gov.pe.tce.sagres.entity.v2017." + classeExportacao.getNomeClasse()); // pegar a tabela VIEW!!!
            System.out.println("inicializando XStream: " + classe.getName().replace("View", "") );
            // Stripping "View" makes the XML element match the entity name;
            // ItemLancamentoContabilView is written as ItemLancamentoContabil.
            this.xStream.alias(classe.getSimpleName().replace("View", ""), classe);
            
            System.out.println("omiteAtributosDesnecessarios: " + classe.getName().replace("View", "") );
            omiteAtributosDesnecessarios(this.xStream, classe);
            // Starting at offset 0 and sequence 0 makes the first file number 1.
            int numeroRegistros = exportarXMLView(classe, classeExportacao, 0, 0 ); // pega os registros do relatório
           
            if (numeroRegistros == 0) {
                log("    >>Arquivo " + classeExportacao.getNomeClasse() + " sem registros.");
            } else {
                log("    >>Arquivo " + classeExportacao.getNomeClasse() + " gerado com " + numeroRegistros + " registros.");
            }
            // Status, count, total and notes are set only when the export completes. An exception
            // leaves the row unchanged and stops the export.
            classeExportacao.setSituacao("OK");
            classeExportacao.setRegistrosLidos(numeroRegistros);
            // getValor runs its own sum query over the whole reference period, independent of the
            // pages just written.
            classeExportacao.setValor(getValor(classe));
            if (numeroRegistros == 0) {
                classeExportacao.setInformacoes("Nada a Informar");
            } else {
                classeExportacao.setInformacoes("");
            }

        } catch (ClassNotFoundException ex) {
            log.error("Erro na classe: " + getClass().getName() + " ao " +
                    "processar a classe " + classeExportacao.getNomeClasse(), ex);
        } catch (Exception e) {
            log("    >>Erro ao gerar o arquivo " + classeExportacao.getNomeClasse() + ": " + e);
            throw new RuntimeException(e);
        }

    }
    
    /**
     * Month variant, called only for MovimentoCredorDevedor. Rows are filtered by the given month,
     * but getValor still sums with the reference month of unidadeGestora.
     */
    private void exportarView(
            ClasseExportacao classeExportacao, int mes) {
        try {
            Class classe = Class.forName("br.gov.pe.tce.sagres.entity.v2017." + classeExportacao.getNomeClasse()); // pegar a tabela VIEW!!!
            System.out.println("inicializando XStream: " + classe.getName().replace("View", "") );
            this.xStream.alias(classe.getSimpleName().replace("View", ""), classe);
            
            System.out.println("omiteAtributosDesnecessarios: " + classe.getName().replace("View", "") );
            omiteAtributosDesnecessarios(this.xStream, classe);
            int numeroRegistros = exportarXMLView(classe, classeExportacao, 0, 0, mes);
            // pega os registros do relatório
            if (numeroRegistros == 0) {
                log("    >>Arquivo " + classeExportacao.getNomeClasse() + " sem registros.");
            } else {
                log("    >>Arquivo " + classeExportacao.getNomeClasse() + " gerado com " + numeroRegistros + " registros.");
            }
            classeExportacao.setSituacao("OK");
            classeExportacao.setRegistrosLidos(numeroRegistros);
            classeExportacao.setValor(getValor(classe));
            if (numeroRegistros == 0) {
                classeExportacao.setInformacoes("Nada a Informar");
            } else {
                classeExportacao.setInformacoes("");
            }

        } catch (ClassNotFoundException ex) {
            log.error("Erro na classe: " + getClass().getName() + " ao " +
                    "processar a classe " + classeExportacao.getNomeClasse(), ex);
        } catch (Exception e) {
            log("    >>Erro ao gerar o arquivo " + classeExportacao.getNomeClasse() + ": " + e);
            throw new RuntimeException(e);
        }

    }
    
    /**
     * Pages through the rows: each non-empty page is serialized as one list and written to the
     * next numbered file, and then the next page is fetched. The loop ends on the first empty
     * page. With 7000 rows, pages of 3500 and 3500 give files 1 and 2, a third query returns
     * nothing, and 7000 is returned. With no rows, no file is written and removeArquivos never
     * runs, so earlier XML files of this class stay in the directory.
     */
    private int exportarXMLView(
            Class classe,
            ClasseExportacao classeExportacao, int inicio, int sequencial) {
              List<Object> listaObjetos = listaObjetos(classe, inicio, TAMANHO_BLOCO_PROCESSAMENTO);
              System.out.println("inicializarTransientesTransiente: " + classe.getName());
              inicializarTransientes(classe, listaObjetos);
              int numeroRegistros = listaObjetos.size();

              while (!listaObjetos.isEmpty()) {
                    String xml = this.xStream.toXML(listaObjetos);            
                    // Incrementing before the write makes the first file number 1, which is what
                    // makes gravarArquivoXml clear older files of the same class.
                    sequencial++;
                    gravarArquivoXml(classeExportacao, xml, sequencial);
                    // The offset moves by a whole page; this matches the data only because
                    // listaObjetos orders by id.
                    inicio += TAMANHO_BLOCO_PROCESSAMENTO;
                    listaObjetos = listaObjetos(classe, inicio, TAMANHO_BLOCO_PROCESSAMENTO);
                    inicializarTransientes(classe, listaObjetos);
                    numeroRegistros += listaObjetos.size();
              }
              return numeroRegistros;
      
    }
    
    /**
     * Same paging as exportarXMLView, with rows filtered by the given month and files named
     * through the month variant of gravarArquivoXml.
     */
    private int exportarXMLView(
            Class classe,
            ClasseExportacao classeExportacao, int inicio, int sequencial, int mes) {
              List<Object> listaObjetos = listaObjetos(classe, inicio, TAMANHO_BLOCO_PROCESSAMENTO, mes);
              System.out.println("inicializarTransientesTransiente: " + classe.getName());
              inicializarTransientes(classe, listaObjetos);
              int numeroRegistros = listaObjetos.size();

              while (!listaObjetos.isEmpty()) {
                    String xml = this.xStream.toXML(listaObjetos);            
                    sequencial++;
                    gravarArquivoXml(classeExportacao, xml, sequencial, mes);
                    inicio += TAMANHO_BLOCO_PROCESSAMENTO;
                    listaObjetos = listaObjetos(classe, inicio, TAMANHO_BLOCO_PROCESSAMENTO, mes);
                    inicializarTransientes(classe, listaObjetos);
                    numeroRegistros += listaObjetos.size();
              }
              return numeroRegistros;
      
    }

    /**
     * Loads all rows in one query, with fetch joins, and writes them in chunks of 3500, returning
     * the files written. Up to 3500 rows, including none, give a single file. Above that, e.g.
     * 8000 rows, files 1 and 2 are written when n reaches 3500 and 7000, and the 1000 left over go
     * to file 3. Exceptions are printed and the files written so far are returned, with the row's
     * status unchanged.
     */
    private List<File> exportarClasse(ClasseExportacao classeExportacao) {
        List<File> output = new ArrayList<File>();
        try {
            Class classe = Class.forName("br.gov.pe.tce.sagres.entity.v2017." + classeExportacao.getNomeClasse());
            List<Object> listaObjetos = listaObjetos(classe);

            if (listaObjetos == null || listaObjetos.size() == 0) {
                log("    >>Arquivo " + classeExportacao.getNomeClasse() + " sem registros.");
            } else {
                log("    >>Arquivo " + classeExportacao.getNomeClasse() + " gerado com " + listaObjetos.size() + " registros.");
            }

            try {
                System.out.println("inicializarTransientesTransiente: " + classe.getName());
                inicializarTransientes(classe, listaObjetos);
                this.xStream.alias(classe.getSimpleName(), classe);
                
                System.out.println("omiteAtributosDesnecessarios: " + classe.getName());
                omiteAtributosDesnecessarios(this.xStream, classe);
                String xml = "";
                int sequencial = 0;
                List<Object> listaObjetosAuxiliar = new ArrayList<Object>();
                if (listaObjetos.size() > TAMANHO_BLOCO_PROCESSAMENTO) {

                    int n = 0;
                    for (Object o : listaObjetos) {
                        n++;
                        listaObjetosAuxiliar.add(o);

                        //Persiste de 3.500 em 3.500
                        if (n % TAMANHO_BLOCO_PROCESSAMENTO == 0) {
                            xml = this.xStream.toXML(listaObjetosAuxiliar);
                            sequencial++;
                            output.add(gravarArquivoXml(classeExportacao, xml, sequencial));
                            listaObjetosAuxiliar.clear();
                        }
                    }
                    if (listaObjetosAuxiliar.size() > 0) {
                        xml = this.xStream.toXML(listaObjetosAuxiliar);
                        sequencial++;
                        output.add(gravarArquivoXml(classeExportacao, xml, sequencial));
                        listaObjetosAuxiliar.clear();
                    }
                } else {
                    xml = this.xStream.toXML(listaObjetos);
                    sequencial++;
                    output.add(gravarArquivoXml(classeExportacao, xml, sequencial));


                }

                classeExportacao.setSituacao("OK");
                classeExportacao.setRegistrosLidos(listaObjetos.size());
                classeExportacao.setValor(getValor(classe));
                if (listaObjetos.size() == 0) {
                    classeExportacao.setInformacoes("Nada a Informar");
                } else {
                    classeExportacao.setInformacoes("");
                }

                return output;
            } catch (Exception e) {

                e.printStackTrace();
            }
            return output;

        } catch (ClassNotFoundException ex) {
            log.error("Erro na classe: " + getClass().getName() + " ao " +
                    "processar a classe " + classeExportacao.getNomeClasse(), ex);
        } catch (Exception e) {

            e.printStackTrace();
        }

        return output;
    }

    /**
     * Checks only fields declared on the class itself. The queries that depend on it also filter
     * on mesReferencia, so a class with anoReferencia also needs a mesReferencia property.
     */
    private boolean temMesAno(Class classe) {
        try {
            classe.getDeclaredField("anoReferencia");
            return true;
        } catch (NoSuchFieldException n) {
            return false;
        }

    }

    private String getValor(Class classe) {
        String campoValor = "";
        for (Field f : classe.getDeclaredFields()) {
            if (f.getAnnotation(Somar.class) != null) {
                campoValor = f.getName();
                break;
            }
        }
        if (campoValor.equals("")) {
            return "-   ";
        }
        BigDecimal valor = BigDecimal.ZERO;
        try {
            if (temMesAno(classe)) {
                valor = (BigDecimal) entityManager.createQuery("select sum(" + campoValor + ") From " + classe.getSimpleName() + " where anoReferencia = " + unidadeGestora.getAnoReferencia() + " and mesReferencia = " + unidadeGestora.getMesReferencia()).getSingleResult();
            } else {
                valor = (BigDecimal) entityManager.createQuery("select sum(" + campoValor + ") From " + classe.getSimpleName()).getSingleResult();
            }
        } catch (NoResultException e) {
        }
        if (valor == null) {
            return "R$ 0,00";
        } else {
            return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(valor);
        }
    }

    /**
     * Builds the fetch-join clause for listaObjetos(Class). Fields credor, nullable, and ug, not
     * nullable, would give " left join fetch e.credor  inner join fetch e.ug ".
     */
    private String montaCarregamentoEager(Class classe) {
        String saida = "";

        for (Field f : classe.getDeclaredFields()) {
            // Every @ManyToOne field must also carry @JoinColumn, because joinColumn is read without a
            // null check. A nullable column gets a left join so rows without the reference are kept.
            if (f.isAnnotationPresent(ManyToOne.class)) {
                JoinColumn joinColumn = f.getAnnotation(JoinColumn.class);
                if (joinColumn.nullable()) {
                    saida += " left join fetch e." + f.getName() + " ";
                } else {
                    saida += " inner join fetch e." + f.getName() + " ";
                }
            }
        }
        return saida;
    }

    /**
     * Rolls back and restarts the transaction, then returns every row of the class, or of the
     * reference year and month, in one list.
     */
    private List<Object> listaObjetos(Class classe) {
        if (entityManager.getTransaction().isActive()) {
            entityManager.getTransaction().rollback();
        }
        entityManager.getTransaction().begin();
        if (temMesAno(classe)) {
            return entityManager.createQuery("From " + classe.getSimpleName() + " e " + montaCarregamentoEager(classe) + " where e.anoReferencia = " + unidadeGestora.getAnoReferencia() + " and e.mesReferencia = " + unidadeGestora.getMesReferencia()).getResultList();
        } else {
            return entityManager.createQuery("From " + classe.getSimpleName() + " e " + montaCarregamentoEager(classe)).getResultList();
        }
    }

    private List<Object> listaObjetos(Class classe, int inicio, int fim) {
        // Clearing the context detaches the previous page, so managed entities do not build up
        // across pages.
        entityManager.clear();
        if (temMesAno(classe)) {
            // fim is the page size given to setMaxResults, not an end index; inicio 3500 with fim
            // 3500 returns rows 3501 to 7000 in id order.
            return entityManager.createQuery("From " + classe.getSimpleName() + " e " + " where e.anoReferencia = " + unidadeGestora.getAnoReferencia() + " and e.mesReferencia = " + unidadeGestora.getMesReferencia() + " order by e.id").setFirstResult(inicio).setMaxResults(fim).getResultList();
        } else {
            return entityManager.createQuery("From " + classe.getSimpleName() + " e " + " order by e.id").setFirstResult(inicio).setMaxResults(fim).getResultList();
        }
    }
    
    /**
     * For classes without anoReferencia the month is not used, so each of the twelve monthly
     * passes returns every row.
     */
    private List<Object> listaObjetos(Class classe, int inicio, int fim, int mes) {
        entityManager.clear();
        if (temMesAno(classe)) {
            return entityManager.createQuery("From " + classe.getSimpleName() + " e " + " where e.anoReferencia = " + unidadeGestora.getAnoReferencia() + " and e.mesReferencia = " + mes + " order by e.id").setFirstResult(inicio).setMaxResults(fim).getResultList();
        } else {
            return entityManager.createQuery("From " + classe.getSimpleName() + " e " + " order by e.id").setFirstResult(inicio).setMaxResults(fim).getResultList();
        }
    }  

    public List<ClasseExportacao> getListaTabelas() {
        return listaTabelas;
    }

    public void setListaTabelas(List<ClasseExportacao> lista) {
        this.listaTabelas = lista;
    }

    public List<String> getListaLog() {
        return listaLog;
    }

    public void setListaLog(List<String> listaLog) {
        this.listaLog = listaLog;
    }

    private List<ClasseExportacao> getClassesExportacao() {
        // The query has no order by, so the export order is whatever the database returns.
        return entityManager.createQuery("From ClasseExportacao where indicadorExportacao = 'S'").getResultList();
    }

    /**
     * Adds to the message list shown to the user; log.error calls go to the log4j field of the
     * same name instead.
     */
    private void log(String log) {
        this.listaLog.add(log);
    }

    private void omiteAtributosDesnecessarios(XStream xStream, Class classe) throws ClassNotFoundException {
        xStream.omitField(EntityTCE.class, "changeSupport");
        xStream.omitField(classe, "serialVersionUID");

        for (Field f : classe.getDeclaredFields()) {
            
        	if(f.getName().equals("cpfOrdenador")) {
        		System.out.print("cpfOrdenador");
        	}
        	// Collection
            if (f.getType().equals(List.class)
            		|| (f.getAnnotation(ManyToOne.class) != null // ou uma entidade @ManyToOne externa
            			&& f.getAnnotation(MapeamentoIndireto.class) != null)
                    ) {
                xStream.omitField(classe, f.getName());
            }// o próprio objeto, de forma recursiva
            else if (f.getType().getName().startsWith("br.gov.pe.tce.sagres.entity.v2017.") 
            		&& !f.getType().equals(classe)) { // f.class != classe
            	
                omiteAtributosDesnecessarios(xStream, f.getType());
            }
        }
    }

    /**
     * Looks up a public no-argument inicializaTransientes, including inherited ones. When there is
     * none, it does nothing. Otherwise it calls that method on each object before serialization,
     * so what it sets appears in the XML. A failure on one object is printed, and the loop
     * continues with the next object.
     */
    private void inicializarTransientes(Class classe,
            List<Object> listaObjetos) {

        Method method;
        try {
            method = classe.getMethod("inicializaTransientes");

        } catch (NoSuchMethodException ex) {
            return;

        } catch (SecurityException ex) {
            return;
        }
        for (Object o : listaObjetos) {
            try {
                method.invoke(o);
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
    
    private void tratarEntidadesTransientesAtributoChave(Class classe, Object o) {
        for (Field campo : classe.getDeclaredFields()) {
            Class classeAlvo = null;
            AtributoChave anotacaoCampo = obterAnotacaoTransienteAtributoChave(campo);
            if (anotacaoCampo != null) {
                classeAlvo = anotacaoCampo.classeAlvo();
                if (!classeAlvo.equals(void.class)) {
                    for (Field campotransiente : classe.getDeclaredFields()) {
                        // Type toString gives "class x.Entidade" for classes, so removing "class "
                        // leaves the same text as getName.
                        if (campotransiente.getType().toString().replace("class ", "").equals(classeAlvo.getName())) {
                            if (!inicializaEntidadeTransiente(classe, classeAlvo, o, campotransiente)) {
                                tratarEntidadesTransientesAtributoChave(classeAlvo, campotransiente);
                            }
                        }
                    }
                }
            }
        }
    }
    
    private AtributoChave obterAnotacaoTransienteAtributoChave(Field campo) {
        AtributoChave anotacaoCampo = null;
        if (campo.isAnnotationPresent(Transient.class) && campo.isAnnotationPresent(AtributoChave.class)) {
            try {
                anotacaoCampo = campo.getAnnotation(AtributoChave.class);
            } catch (Exception ex) {
                System.out.print(ex.getMessage());
            }
        }
        return anotacaoCampo;
    }
    
    private boolean camposTransientesAtributoChaveEstaoAlimentados(Class classe, Object o) {
        boolean camposTransientesEstaoAlimentados = true;
        for (Field campo : classe.getDeclaredFields()) {
            Annotation anotacao = obterAnotacaoTransienteAtributoChave(campo);
            if (anotacao != null) {
                try {
                    Method metodoGetClasse = classe.getMethod("get" + campo.getName().substring(0, 1).toUpperCase() + campo.getName().substring(1));
                    Object objetoGet = metodoGetClasse.invoke(o);
                    camposTransientesEstaoAlimentados = camposTransientesEstaoAlimentados && (objetoGet != null);
                } catch (NoSuchMethodException ex) {
                    camposTransientesEstaoAlimentados = true;
                } catch (SecurityException ex) {
                    camposTransientesEstaoAlimentados = true;
                } catch (IllegalAccessException ex) {
                    camposTransientesEstaoAlimentados = false;
                } catch (IllegalArgumentException ex) {
                    camposTransientesEstaoAlimentados = false;
                } catch (InvocationTargetException ex) {
                    camposTransientesEstaoAlimentados = false;
                } catch (Exception ex) {
                    camposTransientesEstaoAlimentados = false;
                }
            }
        }
        return camposTransientesEstaoAlimentados;
    }
    
    /**
     * Reads the field through its getter and calls inicializaTransientes on that value. It then
     * reports whether the value's key fields are all filled. Any exception returns true, so the
     * caller does not recurse for that field.
     */
    private boolean inicializaEntidadeTransiente(Class classe, Class classeAlvo, Object o, Field campo) {
        try {
            Method metodoGetClasse = classe.getMethod("get" + campo.getName().substring(0, 1).toUpperCase() + campo.getName().substring(1));
            Object objetoClasseAlvo = metodoGetClasse.invoke(o);
            Method metodoIniTransientesClasseAlvo = classeAlvo.getMethod("inicializaTransientes");
            metodoIniTransientesClasseAlvo.invoke(objetoClasseAlvo);
            return camposTransientesAtributoChaveEstaoAlimentados(classeAlvo, objetoClasseAlvo);
        } catch (NoSuchMethodException ex) {
            return true;
        } catch (SecurityException ex) {
            return true;
        } catch (IllegalAccessException ex) {
            return true;
        } catch (IllegalArgumentException ex) {
            return true;
        } catch (InvocationTargetException ex) {
            return true;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Filters by name prefix and extension, where a null for either skips that check. With
     * "Empenho" and "xml" it accepts "Empenho1.xml" and "EmpenhoItem2.xml" but rejects
     * "Empenho1.txt".
     */
    class FileListFilter implements FilenameFilter {

        private String name;
        private String extension;

        public FileListFilter(String name, String extension) {
            this.name = name;
            this.extension = extension;
        }

        @Override
        public boolean accept(File directory, String filename) {
            boolean fileOK = true;

            if (name != null) {
                fileOK &= filename.startsWith(name);
            }

            if (extension != null) {
                // A char added to a String concatenates, so the test is against ".xml", not
                // against a numeric sum.
                fileOK &= filename.endsWith('.' + extension);
            }
            return fileOK;
        }
    }

    /**
     * Deletes every .xml file in the export directory whose name begins with the given class name.
     */
    private void removeArquivos(String nomeClasse) {
        //apaga todos os arquivos xml existentes cujo nome começa pelo nome da classe passada

        String path = this.diretorioExportacao.getAbsolutePath() + SEPARADOR_DIRETORIO;
        File directory = new File(path);

        // filtra somente arquivos com extensão *.Ext desejado
        FilenameFilter filter = new FileListFilter(nomeClasse, "xml");

        // lista com todos os arquivos que estão no diretório
        File[] oldFiles = directory.listFiles(filter);
        for (File oldFile : oldFiles) {
            oldFile.delete();
        }
    }
    
    /**
     * Returns every .xml file directly inside the export directory, whichever class or run
     * produced it.
     */
    private File[] recuperarArquivos() {
        //recupera todos os arquivos xml existentes no diretório de exportação

        String path = this.diretorioExportacao.getAbsolutePath() + SEPARADOR_DIRETORIO;
        File directory = new File(path);

        // filtra somente arquivos com extensão *.Ext desejado
        FilenameFilter filter = new FileListFilter(null, "xml");

        // lista com todos os arquivos que estão no diretório
        return directory.listFiles(filter);
    }
    
}
