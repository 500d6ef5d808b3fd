/*
 * Provides a SecureRandom whose engine is either a nested file-backed generator or a
 * SecureRandomSpi subclass loaded by class name. getInstance checks the file name and class name,
 * chooses a constructor by reflection and wraps the resulting engine. Its failures are printed to
 * standard error or logged and end in a null return rather than a thrown exception. The nested
 * engine keeps up to 1024 bytes of the file in a buffer and refills it when used up. It XORs each
 * output byte with a byte from a platform SecureRandom.
 */
package so.rmi.security;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of SecureRandom
 */
public class SecureRandomImpl extends SecureRandom {
    
    private static final long serialVersionUID = -9130313240298464529L;
    
    /**
     * Reads "../lib/security/randseed.rnd" relative to the working directory. Construction throws
     * IllegalStateException if the file cannot be read or is empty.
     */
    public SecureRandomImpl () {
        super(new SecureRandomSpiImpl(), null);
    }
    
    /**
     * Uses the nested engine over the given file; construction reads the first buffer at once, so
     * an unreadable or empty file throws IllegalStateException here.
     */
    public SecureRandomImpl (final File file) {
        super(new SecureRandomSpiImpl(file), null);
    }
    
    /**
     * Wraps an already built engine, passing null as the provider.
     */
    public SecureRandomImpl (final SecureRandomSpi spi) {
        super(spi, null);
    }
    
    /**
     * A non-empty fileName must name an existing file, otherwise the result is null before
     * className is examined.
     */
    public static SecureRandom getInstance (final String className,          
            final String fileName) 
        throws NoSuchAlgorithmException, NoSuchProviderException {

        File file = null;
        
        if (fileName != null && fileName.length() > 0) {
            file = new File(fileName);
            
            if (!file.exists()) {
                return null;
            }
        }
        
        // Without a class name, only an existing, non-empty file gives an instance; any other case
        // prints a message and falls through to return null.
        if (className == null || className.length() == 0) {
            if (file != null && file.length() != 0) {
                return new SecureRandomImpl(file);
            }

            System.err
                    .println("SecureRandomImpl: There is no file!");

        } else {
            try {
                Class<?> clazz = Class.forName(className);

                boolean found = false;
                // Walks the ancestors, so direct and indirect subclasses of SecureRandomSpi are
                // accepted; the named class itself is not compared.
                Class<?> superclass = clazz.getSuperclass();
                while (!found && superclass != null) {
                    found = superclass.equals(SecureRandomSpi.class);

                    superclass = superclass.getSuperclass();
                }

                if (!found) {
                    System.err.println("SecureRandomImpl: The class "
                            + clazz.getName()
                            + " does not extend the class "
                            + SecureRandomSpi.class.getName() + " !");

                    return null;
                }
                
                // Constructor preference: public (File), then public (String), then the
                // no-argument constructor through newInstance.
                Constructor<?> con = null;
                Class<?>[] types = { File.class };
                try {
                    con = clazz.getConstructor(types);
                } catch (NoSuchMethodException e) {                                    
                }

                if (con == null) {
                    types = new Class[] { String.class };
                    try {
                        con = clazz.getConstructor(types);
                    } catch (NoSuchMethodException e) {                                    
                    }
                }

                if (con == null) {
                    try {
                        SecureRandomSpi spi = (SecureRandomSpi) clazz.newInstance();

                        return new SecureRandomImpl(spi);
                    } catch (ExceptionInInitializerError e) {
                        System.err.println("SecureRandomImpl: "
                                + "Exception in the initialize of class "
                                + e.getException());

                        return null;

                    } catch (IllegalAccessException e) {
                        System.err.println("SecureRandomImpl: The default constructor "
                                + "must be with public access of class "
                                + className);

                        return null;
                    } catch (InstantiationException e) {
                        System.err.println("SecureRandomImpl: The class " + className
                                + " represents an abstract class, an interface, "
                                + "an array class, a primitive type, or void; "
                                + "or if the instantiation fails for some other "
                                + "reason");

                        return null;
                    }
                }
                
                // types[0] records which one-argument constructor was found, so the argument is
                // either the File itself or its path; both are null when no fileName was given.
                Object[] values = new Object[1];
                
                if (types[0].equals(File.class)) {
                    values[0] = file;
                } else {
                    values[0] = file != null ? file.getPath() : null;
                }
                
                try {
                    SecureRandomSpi spi = (SecureRandomSpi)con.newInstance(values);
                    
                    return new SecureRandomImpl(spi);
                    
                } catch (InvocationTargetException e) {
                    System.err.println("SecureRandomImpl: "
                            + "Exception in the initialize of class "
                            + e.getTargetException());

                    return null;
                } catch (IllegalAccessException e) {
                    System.err.println("SecureRandomImpl: The constructor " + con
                            + " must be with public access of class "
                            + className);

                    return null;
                    
                } catch (IllegalArgumentException e) {
                    Logger.getLogger(SecureRandomImpl.class.getName()).log(Level.SEVERE, null, e);
                    
                    return null;
                } catch (InstantiationException e) {
                    System.err.println("SecureRandomImpl: The class " + className
                            + " represents an abstract class");
                    return null;
                } catch (ExceptionInInitializerError e) {
                    System.err.println("SecureRandomImpl: "
                            + "Exception in the initialize of class "
                            + e.getException());

                    return null;
                }  
           
            } catch (Exception e) {
                // Covers the remaining failures, such as ClassNotFoundException from
                // Class.forName, by printing them and falling through to return null.
                System.err.println("SecureRandomImpl: getInstance("
                        + className + " , " + fileName + ")");

                System.err.println("SecureRandomImpl: " + e);
            }
        }
                
        return null;
    }


    /**
     * Engine that serves the file's bytes in order, cycling through the file, mixed with bytes
     * from a platform generator.
     */
    private static class SecureRandomSpiImpl extends SecureRandomSpi {

        private static final long serialVersionUID = -3687643456419137719L;

        /**
         * Holds the whole file when it has at most 1024 bytes, otherwise a 1024-byte window of it.
         */
        private byte[] buf;

        /**
         * Next unread index in buf; reaching buf.length triggers a refill.
         */
        private int  where = 0;

        private final File file;

        /**
         * File offset at which the next 1024-byte window starts.
         */
        private long fp =  0;

        /**
         * Set once a small file has been read completely; later refills return at once, and the
         * same bytes are served again.
         */
        private boolean whole = false;

        private final SecureRandom random = new SecureRandom();

        private SecureRandomSpiImpl() {
            this(new File("../lib/security/randseed.rnd"));
        }

        private SecureRandomSpiImpl(final File file) {
            this.file = file;
            // Fills the buffer immediately, so engineNextBytes always has data to copy.
            init();
        }

        /**
         * Fills the buffer from the file: small files are read whole once,
         * larger ones in 1024 byte chunks, continuing cyclically from the
         * last position.
         */
        private void init() {
            if (whole) {
                return;
            }

            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "r");

                // An empty file would give a buffer that holds no bytes, and engineNextBytes would
                // never make progress.
                if (raf.length() == 0) {
                    throw new EOFException(file.getPath() + " is empty");
                }

                if (raf.length() <= 1024) {
                    buf = new byte[(int) raf.length()];
                    raf.readFully(buf);
                    raf.close();
                    whole = true;
                } else {
                    if (buf == null) {
                        buf = new byte[1024];
                    }

                    int len = buf.length;
                    int off = 0;
                    // Starts again from the beginning if the file has shrunk below the saved
                    // offset.
                    if (fp >= raf.length()) {
                        fp = 0;
                    }

                    raf.seek(fp);

                    // Example: a 1500-byte file with fp at 1024 reads 476 bytes to the end, seeks
                    // to 0, reads 548 more and leaves fp at 548.
                    while (len > 0) {
                        long available = raf.length() - raf.getFilePointer();

                        if (available == 0) {
                            raf.seek(0);
                            available = raf.length();
                        }

                        int min = buf.length - off;

                        if (available < min) {
                            min = (int) available;
                        }

                        // read may return fewer bytes than requested; the loop continues until the
                        // window is full.
                        int chunk = raf.read(buf, off, min);
                        len = len - chunk;
                        off = off + chunk;
                    }

                    fp = raf.getFilePointer();
                    raf.close();
                }
            } catch (Exception ex) {
                Logger.getLogger(SecureRandomSpiImpl.class.getName()).log(Level.SEVERE, null, ex);
                // Any failure, including the empty-file case, surfaces as IllegalStateException.
                // From the constructor it stops creation; from a refill it stops the current
                // request.
                throw new IllegalStateException(ex);
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ex) {
                    }
                }
            }

        }

        @Override
        public void engineNextBytes (final byte[] bytes) {
            int len = bytes.length;
            int off = 0;

            while (len > 0) {
                // Copies from where onward and refills at the end of the buffer. Example: where at
                // 1020 and a 10-byte request copy 4 bytes, refill, copy 6 more and leave where at
                // 6.
                int w = buf.length - where;
                int min = Math.min(w, len);

                System.arraycopy(buf, where, bytes, off, min);

                len = len - min;
                off = off + min;
                where = where + min;

                if (where >= buf.length) {
                    init();

                    where = 0;
                }
            }

            // Each output byte is XORed with a fresh platform random byte, so even a small file
            // that repeats yields changing output; a zero-length request does nothing.
            byte[] mix = new byte[bytes.length];
            random.nextBytes(mix);

            for (int i = 0; i < bytes.length; i++) {
                bytes[i] ^= mix[i];
            }
        }

        @Override
        protected byte[] engineGenerateSeed (final int numBytes) {
            // Seed bytes come from the same stream as nextBytes, so they use up buffer bytes too.
            byte[] b = new byte[numBytes];
            engineNextBytes(b);

            return b;
        }

        @Override
        protected void engineSetSeed (final byte[] bytes) {
        }
    }

}
