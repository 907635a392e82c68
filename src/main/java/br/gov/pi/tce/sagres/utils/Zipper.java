package br.gov.pi.tce.sagres.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class Zipper {

    private ZipOutputStream zip;

    /**
     * Writes a zip holding each file under its simple name. The zip is complete and closed when
     * this returns.
     */
    public void criarZip(File destino, List<File> arquivos) throws IOException {
        zip = new ZipOutputStream(new FileOutputStream(destino));
        try {
            for (File arquivo : arquivos) {
                zip.putNextEntry(new ZipEntry(arquivo.getName()));
                zip.write(OperadorRC4.getBytesFromFile(arquivo));
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
    }

    public void criarZip(File destino, File[] arquivos) throws IOException {
        criarZip(destino, Arrays.asList(arquivos));
    }

    public void fecharZip() throws IOException {
        zip.close();
    }

    /**
     * Writes destino as a zip holding the file origem, encrypted with senha by the standard zip
     * encryption.
     */
    public void addPasswordAndClose(String destino, String origem, String senha) throws IOException {
        ZipParameters parametros = new ZipParameters();
        parametros.setEncryptFiles(true);
        parametros.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        try (ZipFile zipFile = new ZipFile(destino, senha.toCharArray())) {
            zipFile.addFile(new File(origem), parametros);
        }
    }
}
