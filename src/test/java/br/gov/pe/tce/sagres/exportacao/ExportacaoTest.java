/*
 * Integration tests of Exportacao, each against a fresh H2 database: a test inserts rows with
 * native SQL, commits, runs processar and then unpacks the output. The output is an encrypted
 * archive named from the unit and period. It holds dados.zip, which holds hash.txt and
 * arquivos.zip with the XML files, and the helpers dados and arquivos peel these layers.
 * getListaTabelas lists EmpresaView, ItemLancamentoContabil and MovimentoCredorDevedor in that
 * order, so indexes 1 and 2 refer to the last two.
 */
package br.gov.pe.tce.sagres.exportacao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.pe.tce.sagres.entity.v2017.ClasseExportacao;
import br.gov.pe.tce.sagres.entity.v2017.UnidadeGestora;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.swing.JProgressBar;

import net.lingala.zip4j.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Exportacao on an in-memory database made by the unit's own schema script.
 */
class ExportacaoTest {

    /**
     * JUnit creates a fresh temporary folder for each test and deletes it afterwards; the export
     * writes its output here.
     */
    @TempDir
    Path diretorio;
    private EntityManagerFactory emf;
    private EntityManager em;

    @BeforeEach
    void abrir(TestInfo teste) {
        // Each test gets its own in-memory database named from the display name with non-word
        // characters removed, e.g. "exportaOMesDaUnidadeNoArquivoComSenha()" loses its
        // parentheses. INIT runs the schema script when the connection opens.
        emf = Persistence.createEntityManagerFactory("exportacao", Collections.singletonMap("javax.persistence.jdbc.url",
                "jdbc:h2:mem:" + teste.getDisplayName().replaceAll("\\W", "") + ";INIT=RUNSCRIPT FROM 'classpath:META-INF/schema.sql'"));
        em = emf.createEntityManager();
        // Native inserts need an active transaction; exportacao() commits it.
        em.getTransaction().begin();
    }

    @AfterEach
    void fechar() {
        // JPA's rollback throws when no transaction is active, so this relies on one being open
        // when the test ends.
        em.getTransaction().rollback();
        em.close();
        emf.close();
    }

    private void inserir(String tabela, Object... valores) {
        // One positional marker per value, e.g. three values give "?, ?, ?". No column list is
        // given, so the values must follow the table's column order in the schema script.
        String marcas = String.join(", ", Collections.nCopies(valores.length, "?"));
        Query insercao = em.createNativeQuery("insert into " + tabela + " values (" + marcas + ")");
        for (int i = 0; i < valores.length; i++) {
            // JPA parameter positions start at 1.
            insercao.setParameter(i + 1, valores[i]);
        }
        insercao.executeUpdate();
    }

    private Exportacao exportacao(String codigoUG) {
        // Commits the inserted rows before the export reads them, so this must come after every
        // insert.
        em.getTransaction().commit();
        return new Exportacao(em, diretorio.toFile(), em.find(UnidadeGestora.class, codigoUG));
    }

    /** The entries of a zip, by name. */
    private static Map<String, byte[]> entradas(InputStream zip) throws IOException {
        // A TreeMap keeps the names sorted, so keySet().toString() gives a stable list such as
        // "[arquivos.zip, hash.txt]".
        Map<String, byte[]> entradas = new TreeMap<String, byte[]>();
        ZipInputStream entrada = new ZipInputStream(zip);
        for (ZipEntry e = entrada.getNextEntry(); e != null; e = entrada.getNextEntry()) {
            ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
            byte[] bloco = new byte[8192];
            // read returns -1 at the end of the current entry, which ends this loop, and
            // getNextEntry then moves to the next entry.
            for (int n = entrada.read(bloco); n > 0; n = entrada.read(bloco)) {
                conteudo.write(bloco, 0, n);
            }
            entradas.put(e.getName(), conteudo.toByteArray());
        }
        return entradas;
    }

    /** Opens the final archive with the export password and gives dados.zip's entries. */
    private Map<String, byte[]> dados(String nomeFinal) throws IOException {
        // Zip4j opens the final archive with the export's password constant and decrypts dados.zip
        // as it is read.
        ZipFile finalZip = new ZipFile(diretorio.resolve(nomeFinal).toFile(), Exportacao.SENHA_ZIP_EXPORTACAO.toCharArray());
        try (InputStream dados = finalZip.getInputStream(finalZip.getFileHeader("dados.zip"))) {
            // Fails unless the final archive is actually encrypted.
            assertTrue(finalZip.isEncrypted());
            return entradas(dados);
        }
    }

    private Map<String, byte[]> arquivos(String nomeFinal) throws IOException {
        // The arquivos.zip bytes found inside dados.zip are read again as a zip of their own.
        return entradas(new ByteArrayInputStream(dados(nomeFinal).get("arquivos.zip")));
    }

    private static String texto(byte[] bytes) throws IOException {
        // ISO-8859-1 maps each byte to one character, so any bytes decode without error.
        return new String(bytes, "ISO-8859-1");
    }

    @Test
    void exportaOMesDaUnidadeNoArquivoComSenha() throws Exception {
        inserir("UnidadeGestora", "123", 2017, 5);
        inserir("Empresa", 1, "12345678000199", "Primeira");
        // Two rows fall in month 5 and sum to 1000.00 + 234.50 = 1234.50; the month-4 row must
        // stay out of both the file and the total.
        inserir("ItemLancamentoContabil", 1, 2017, 5, new BigDecimal("1000.00"));
        inserir("ItemLancamentoContabil", 2, 2017, 5, new BigDecimal("234.50"));
        inserir("ItemLancamentoContabil", 3, 2017, 4, new BigDecimal("99.99"));
        Exportacao exportacao = exportacao("123");

        exportacao.processar(new JProgressBar());

        // The name joins the unit code, the two-digit month, the year and "RC": 123, 05 and 2017
        // give 123052017RC.zip.
        Map<String, byte[]> dados = dados("123052017RC.zip");
        assertEquals("[arquivos.zip, hash.txt]", dados.keySet().toString());
        StringBuilder md5 = new StringBuilder();
        // hash.txt must hold the lowercase hex MD5 of the exact arquivos.zip bytes.
        for (byte b : MessageDigest.getInstance("MD5").digest(dados.get("arquivos.zip"))) {
            md5.append(String.format("%02x", b));
        }
        assertEquals(md5.toString(), texto(dados.get("hash.txt")));

        Map<String, byte[]> arquivos = arquivos("123052017RC.zip");
        // Each class's first file is numbered 1, and MovimentoCredorDevedor, which has no rows,
        // gets no file.
        assertEquals("[EmpresaView1.xml, ItemLancamentoContabil1.xml]", arquivos.keySet().toString());
        String empresas = texto(arquivos.get("EmpresaView1.xml"));
        // EmpresaView rows are expected under the element name Empresa.
        assertTrue(empresas.contains("<Empresa>") && empresas.contains("<nome>Primeira</nome>"), empresas);
        // The transient changeSupport field must not reach the XML.
        assertFalse(empresas.contains("changeSupport"), empresas);
        String itens = texto(arquivos.get("ItemLancamentoContabil1.xml"));
        assertTrue(itens.contains("<ItemLancamentoContabil>") && itens.contains("<valor>234.50</valor>"), itens);
        assertFalse(itens.contains("<mesReferencia>4</mesReferencia>"), itens);

        StringBuilder tabelas = new StringBuilder();
        for (ClasseExportacao c : exportacao.getListaTabelas()) {
            tabelas.append(c.getNomeClasse()).append('|').append(c.getSituacao()).append('|').append(c.getRegistrosLidos())
                    .append('|').append(c.getValor()).append('|').append(c.getInformacoes()).append('\n');
        }
        // EmpresaView, which has no Somar field, shows "-   ". The item total has a non-breaking
        // space after R$, while the empty class shows R$ 0,00 with an ordinary space.
        assertEquals("EmpresaView|OK|1|-   |\n"
                + "ItemLancamentoContabil|OK|2|R$\u00a01.234,50|\n"
                + "MovimentoCredorDevedor|OK|0|R$ 0,00|Nada a Informar\n", tabelas.toString());
    }

    @Test
    void exportacaoSemBarraPacoteOsArquivosXml() throws Exception {
        inserir("UnidadeGestora", "7", 2018, 11);
        inserir("Empresa", 1, "12345678000199", "Primeira");
        Exportacao exportacao = exportacao("7");

        // The overload without a progress bar must produce the same archive.
        exportacao.processar();

        assertEquals("[EmpresaView1.xml]", arquivos("7112018RC.zip").keySet().toString());
        // No loose XML files may remain in the output folder once they are packed.
        assertEquals(0, diretorio.toFile().listFiles((d, nome) -> nome.endsWith(".xml")).length);
    }

    @Test
    void mes13ExportaTambemCadaMesDoMovimentoCredorDevedor() throws Exception {
        inserir("UnidadeGestora", "123", 2017, 13);
        // The rows of months 3 and 7 each go to an "Antigo" file named after their month, and the
        // month-13 row goes to the main file.
        inserir("MovimentoCredorDevedor", 1, 2017, 3, BigDecimal.ONE);
        inserir("MovimentoCredorDevedor", 2, 2017, 7, BigDecimal.TEN);
        inserir("MovimentoCredorDevedor", 3, 2017, 13, BigDecimal.TEN);

        exportacao("123").processar(new JProgressBar());

        Map<String, byte[]> arquivos = arquivos("123132017RC.zip");
        assertEquals("[MovimentoCredorDevedor1.xml, MovimentoCredorDevedor1Antigo3.xml, MovimentoCredorDevedor1Antigo7.xml]",
                arquivos.keySet().toString());
        assertTrue(texto(arquivos.get("MovimentoCredorDevedor1Antigo7.xml")).contains("<id>2</id>"));
        // Each Antigo file holds only its own month's rows: id 2 from month 7, not id 1 from month
        // 3.
        assertFalse(texto(arquivos.get("MovimentoCredorDevedor1Antigo7.xml")).contains("<id>1</id>"));
    }

    @Test
    void maisRegistrosQueUmBlocoSaoDivididosEmArquivosNumerados() throws Exception {
        inserir("UnidadeGestora", "123", 2017, 5);
        // One row past the block size forces a second numbered file.
        for (int id = 1; id <= Exportacao.TAMANHO_BLOCO_PROCESSAMENTO + 1; id++) {
            inserir("ItemLancamentoContabil", id, 2017, 5, BigDecimal.ONE);
        }
        Exportacao exportacao = exportacao("123");

        exportacao.processar(new JProgressBar());

        assertEquals("[ItemLancamentoContabil1.xml, ItemLancamentoContabil2.xml]", arquivos("123052017RC.zip").keySet().toString());
        // registrosLidos counts the rows of both files together.
        assertEquals(Exportacao.TAMANHO_BLOCO_PROCESSAMENTO + 1, exportacao.getListaTabelas().get(1).getRegistrosLidos().intValue());
    }

    @Test
    void erroAoGerarUmaClasseInterrompeAExportacao() throws Exception {
        inserir("UnidadeGestora", "123", 2017, 5);
        inserir("ItemLancamentoContabil", 1, 2017, 5, BigDecimal.ONE);
        // A folder in the place of the XML file makes its writing fail.
        File bloqueio = diretorio.resolve("ItemLancamentoContabil1.xml").toFile();
        // mkdirs creates both the folder and a child inside it, so the folder is not empty.
        assertTrue(new File(bloqueio, "x").mkdirs());
        Exportacao gravacao = exportacao("123");
        // The write failure surfaces as a RuntimeException and leaves that class's situacao unset.
        assertThrows(RuntimeException.class, () -> gravacao.processar(new JProgressBar()));
        assertNull(gravacao.getListaTabelas().get(1).getSituacao());

        // The child must be removed first, because File.delete does not remove a non-empty folder.
        new File(bloqueio, "x").delete();
        bloqueio.delete();
        // Dropping the table makes the MovimentoCredorDevedor step fail after the earlier classes.
        em.createNativeQuery("drop table MovimentoCredorDevedor").executeUpdate();
        Exportacao consulta = exportacao("123");
        assertThrows(RuntimeException.class, () -> consulta.processar(new JProgressBar()));
        assertNull(consulta.getListaTabelas().get(2).getSituacao());
        // After a failure the final archive must not exist.
        assertFalse(diretorio.resolve("123052017RC.zip").toFile().exists());
    }
}
