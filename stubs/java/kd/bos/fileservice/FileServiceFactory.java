// Stand-in for the host platform's attachment file service: files under the folder named by the
// system property aicc.file.root (default: the working directory).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {
    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return new FileService();
    }

    public static class FileService {
        private Path resolve(String url) {
            Path root = Paths.get(System.getProperty("aicc.file.root", ".")).toAbsolutePath().normalize();
            Path path = root.resolve(url.startsWith("/") ? url.substring(1) : url).normalize();
            return path.startsWith(root) ? path : root.resolve("..invalid..");
        }

        public boolean exists(String url) {
            return Files.isRegularFile(resolve(url));
        }

        public InputStream getInputStream(String url) {
            try {
                return Files.newInputStream(resolve(url));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
