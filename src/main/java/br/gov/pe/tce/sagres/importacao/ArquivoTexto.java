package br.gov.pe.tce.sagres.importacao;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ArquivoTexto {

    private File arquivo;

    public ArquivoTexto(File arquivo) {
        this.arquivo = arquivo;
    }

    /**
     * Writes the text to the file, replacing what it held.
     */
    public void gravar(String texto) throws IOException {
        try (FileWriter out = new FileWriter(arquivo, false)) {
            out.write(texto);
        }
    }
}
