/*
 * Command-line entry point with two modes. exportar opens the "exportacao" persistence unit, loads
 * the unit by code, and shows an indeterminate progress bar while Exportacao.processar runs. It
 * then closes the window and the persistence objects, prints the export log, and on success prints
 * one line per class. chave picks a key class from the file name through ChaveFactory, decodes the
 * file's text with it and prints every field.
 */
package br.gov.pe.tce.sagres.exportacao;

import br.gov.pe.tce.sagres.entity.v2017.ClasseExportacao;
import br.gov.pe.tce.sagres.entity.v2017.UnidadeGestora;
import br.gov.pi.tce.sagres.chave.ChaveFactory;
import br.gov.pi.tce.sagres.chave.IChave;
import br.gov.pi.tce.sagres.utils.OperadorRC4;

import java.io.File;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * The start: "exportar DIRETORIO CODIGO_UG" exports a unit's month; "chave ARQUIVO" shows a key
 * file's fields.
 */
public class Principal {

    public static void main(String[] args) throws Exception {
        // The arguments must match one mode exactly, e.g. "exportar DIR 123" has three; any other
        // shape prints the usage line.
        if (args.length == 3 && args[0].equals("exportar")) {
            exportar(new File(args[1]), args[2]);
            // exit ends the JVM even if threads started for the window or the persistence provider
            // are still running.
            System.exit(0);
        } else if (args.length == 2 && args[0].equals("chave")) {
            chave(new File(args[1]));
        } else {
            System.out.println("Uso: exportar DIRETORIO CODIGO_UG | chave ARQUIVO");
        }
    }

    private static void exportar(File diretorio, String codigoUG) throws Exception {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("exportacao");
        EntityManager em = emf.createEntityManager();
        // The unit code is the primary key, so find gives one row or null.
        UnidadeGestora ug = em.find(UnidadeGestora.class, codigoUG);
        if (ug == null) {
            System.out.println("Unidade gestora " + codigoUG + " nao encontrada.");
            return;
        }
        JProgressBar barra = new JProgressBar();
        barra.setStringPainted(true);
        // Indeterminate mode animates the bar without needing a known total.
        barra.setIndeterminate(true);
        JFrame janela = new JFrame("Exportacao");
        janela.add(barra);
        janela.setSize(400, 80);
        janela.setVisible(true);
        Exportacao exportacao = new Exportacao(em, diretorio, ug);
        try {
            // An exception from the export reaches main after the cleanup below, so no summary is
            // printed and System.exit is not reached.
            exportacao.processar(barra);
        } finally {
            janela.dispose();
            // Discards the changes in the entity manager's current transaction before the manager
            // is closed.
            em.getTransaction().rollback();
            em.close();
            emf.close();
            // The log is printed inside finally so it appears even when processar fails.
            for (String linha : exportacao.getListaLog()) {
                System.out.println(linha);
            }
        }
        // This point is reached only when processar returned normally.
        for (ClasseExportacao c : exportacao.getListaTabelas()) {
            System.out.println(c.getNomeClasse() + " | " + c.getSituacao() + " | " + c.getRegistrosLidos() + " | " + c.getValor() + " | " + c.getInformacoes());
        }
    }

    private static void chave(File arquivo) throws Exception {
        // The factory chooses by the file name's prefix and gives null for an unknown one, as the
        // test does with "09_123.txt".
        IChave tipo = ChaveFactory.criarChave(arquivo.getName());
        if (tipo == null) {
            System.out.println("Prefixo de chave desconhecido: " + arquivo.getName());
            return;
        }
        // ISO-8859-1 turns each byte into one character, and trim drops surrounding whitespace
        // such as a final newline so that it does not end up in the last field.
        IChave chave = tipo.decChave(new String(OperadorRC4.getBytesFromFile(arquivo), "ISO-8859-1").trim());
        // decChave gives null when the text does not have that kind's number of fields.
        if (chave == null) {
            System.out.println("Chave com campos a mais ou a menos: " + arquivo.getName());
            return;
        }
        System.out.println("ug: " + chave.getUg());
        System.out.println("anoInicioVigencia: " + chave.getAnoInicioVigencia());
        System.out.println("mesInicioVigencia: " + chave.getMesInicioVigencia());
        System.out.println("ano: " + chave.getAno());
        System.out.println("mesCompetencia: " + chave.getMesCompetencia());
        System.out.println("mesRetorno: " + chave.getMesRetorno());
        System.out.println("diaInicial: " + chave.getDiaInicial());
        System.out.println("diaFinal: " + chave.getDiaFinal());
        System.out.println("chave: " + chave.getChave());
        System.out.println("dataCriacaoChave: " + chave.getDataCriacaoChave());
        System.out.println("tipoChave: " + chave.getTipoChave());
        System.out.println("usuarioCriacaoChave: " + chave.getUsuarioCriacaoChave());
        System.out.println("nOficio: " + chave.getNOficio());
    }
}
