/*
 * Reads a whole file into memory with Files.readAllBytes and passes any IOException on to the
 * caller.
 */
package br.gov.pi.tce.sagres.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class OperadorRC4 {

    public static byte[] getBytesFromFile(File arquivo) throws IOException {
        return Files.readAllBytes(arquivo.toPath());
    }
}
