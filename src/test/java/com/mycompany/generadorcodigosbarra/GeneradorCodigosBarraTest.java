/*
 * Tests the barcode generator end to end by starting it through main and driving its Swing windows
 * as a user would. usar presses a main-window option, which opens a job window titled with the
 * same text. It then fills that window's text field, presses the job's button and returns the last
 * message dialog shown. pulsar clicks on the event thread and, from the test thread, reads and
 * closes each modal dialog until the click returns. codigos.txt and codigos_barra are not reset
 * between tests, so each test adds a product name no other test uses.
 */
package com.mycompany.generadorcodigosbarra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the window that main opens; Surefire runs it in target/prueba, its own working directory. */
class GeneradorCodigosBarraTest {
    /**
     * Texts of the main window's option buttons; usar also uses each one as the title of the
     * window its button opens.
     */
    private static final String AÑADIR = "AÑADIR UN NUEVO ARTÍCULO";
    private static final String POR_NÚMERO = "BUSCAR CÓDIGO DE BARRA POR NÚMERO";
    private static final String POR_NOMBRE = "BUSCAR CÓDIGO DE BARRA POR NOMBRE";
    private static final String ELIMINAR = "ELIMINAR PRODUCTO";
    /**
     * The program's data file, resolved against the working directory the program also creates it
     * in.
     */
    private static final Path ARCHIVO = Path.of("codigos.txt");

    /**
     * Main window of the running program instance; replaced whenever a test restarts the program.
     */
    private JFrame principal;

    @BeforeAll
    static void olvidarEjecucionesAnteriores() throws Exception {
        // Runs once per class, so an entry left by an earlier run can't make añadir hit the
        // repeated-name error.
        Files.deleteIfExists(ARCHIVO);
    }

    @BeforeEach
    void abrir() throws Exception {
        // Each test gets a freshly started program, which reloads codigos.txt as earlier tests
        // left it.
        principal = iniciar();
    }

    @AfterEach
    void cerrar() {
        // Disposes every window, dialogs and job windows included, so ventana, which accepts only
        // showing frames, never matches a leftover one.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    @Test
    void inicioCreaLosArchivosCargaLasLineasValidasYRegistraLaFuente() throws Exception {
        // Closes the program abrir started, then removes the data file and the image folder so the
        // restart must create both; the folder exists here because that start made it, so
        // listFiles isn't null, and it is emptied first because Files.delete needs an empty
        // folder.
        cerrar();
        Files.deleteIfExists(ARCHIVO);
        for (File f : new File("codigos_barra").listFiles()) {
            f.delete();
        }
        Files.delete(Path.of("codigos_barra"));
        // The working directory lies two levels below the folder holding the font; the label check
        // below expects the restarted program to use the copy.
        Files.copy(Path.of("../../Montserrat-Regular.ttf"), Path.of("Montserrat-Regular.ttf"), StandardCopyOption.REPLACE_EXISTING);
        principal = iniciar();
        assertTrue(Files.isRegularFile(ARCHIVO) && Files.isDirectory(Path.of("codigos_barra")));
        assertEquals("Montserrat", buscar(principal, JLabel.class, "GENERADOR DE CÓDIGOS DE BARRAS").getFont().getFamily());

        // Read on restart: only the first comma splits, so the name may be Goma,Azul; an empty
        // name is kept; a line with no comma is skipped, so 222222222 is not found.
        Files.write(ARCHIVO, List.of("123456789,Regla", "111111111,Goma,Azul", "333333333,", "222222222"));
        cerrar();
        principal = iniciar();
        assertEquals("EL NOMBRE Regla PERTENECE AL CÓDIGO DE BARRA 123456789", usar(POR_NOMBRE, "Regla", "BUSCAR"));
        assertEquals("EL CÓDIGO 111111111 PERTENECE A Goma,Azul", usar(POR_NÚMERO, "111111111", "BUSCAR"));
        assertEquals("EL CÓDIGO 333333333 PERTENECE A ", usar(POR_NÚMERO, "333333333", "BUSCAR"));
        assertEquals("NO SE ENCONTRÓ EL CÓDIGO.", usar(POR_NÚMERO, "222222222", "BUSCAR"));
    }

    @Test
    void añadirGuardaLineaEImagenLegibleYRechazaNombreRepetido() throws Exception {
        // The generated code is the last word of the success message.
        String codigo = añadir("Cuaderno");
        assertTrue(codigo.matches("\\d{9}"), codigo);
        assertTrue(Files.readAllLines(ARCHIVO).contains(codigo + ",Cuaderno"));
        // Reads the saved PNG back with ZXing to check that it encodes the same code as Code 128.
        BinaryBitmap imagen = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
                ImageIO.read(new File("codigos_barra/" + codigo + ".png")))));
        Result leido = new MultiFormatReader().decode(imagen);
        assertEquals(BarcodeFormat.CODE_128, leido.getBarcodeFormat());
        assertEquals(codigo, leido.getText());

        // A repeated name must leave codigos.txt unchanged line for line.
        List<String> antes = Files.readAllLines(ARCHIVO);
        assertEquals("YA EXISTE UN ARTÍCULO REGISTRADO CON ESTE NOMBRE.", usar(AÑADIR, "Cuaderno", "GENERAR CÓDIGO"));
        assertEquals(antes, Files.readAllLines(ARCHIVO));

        // Lapiz is new, so the only failure left is writing codigos.txt, which is a folder at that
        // moment.
        String mensaje = sinPoderGuardar(AÑADIR, "Lapiz", "GENERAR CÓDIGO");
        assertTrue(mensaje.startsWith("NO SE PUDO GUARDAR EL ARCHIVO"), mensaje);
    }

    @Test
    void buscarPorNumeroDaElNombreOElError() throws Exception {
        String codigo = añadir("Tijera");
        assertEquals("EL CÓDIGO " + codigo + " PERTENECE A Tijera", usar(POR_NÚMERO, codigo, "BUSCAR"));
        assertEquals("NO SE ENCONTRÓ EL CÓDIGO.", usar(POR_NÚMERO, "no existe", "BUSCAR"));
    }

    @Test
    void buscarPorNombreEnOtraMayusculaDaElCodigoOElError() throws Exception {
        String codigo = añadir("Compas");
        // The lookup ignores case, and the message echoes the text as typed, not the stored
        // Compas.
        assertEquals("EL NOMBRE cOMPAS PERTENECE AL CÓDIGO DE BARRA " + codigo, usar(POR_NOMBRE, "cOMPAS", "BUSCAR"));
        assertEquals("NO SE ENCONTRÓ EL NOMBRE.", usar(POR_NOMBRE, "Inexistente", "BUSCAR"));
    }

    @Test
    void eliminarPorCodigoYPorNombreQuitaEntradaImagenYLinea() throws Exception {
        // The first case deletes by the generated code (null entry), the second by the name in
        // capitals; the message echoes whatever was typed.
        for (String[] caso : new String[][] {{"Borrador", null}, {"Carpeta", "CARPETA"}}) {
            String codigo = añadir(caso[0]);
            String entrada = caso[1] == null ? codigo : caso[1];
            assertEquals("PRODUCTO ELIMINADO: " + entrada, usar(ELIMINAR, entrada, "ELIMINAR"));
            assertFalse(Files.exists(Path.of("codigos_barra", codigo + ".png")));
            assertFalse(Files.readAllLines(ARCHIVO).contains(codigo + "," + caso[0]));
            assertEquals("NO SE ENCONTRÓ EL CÓDIGO.", usar(POR_NÚMERO, codigo, "BUSCAR"));
        }
        // añadir runs as an argument, before sinPoderGuardar swaps the file for a folder, so Grapa
        // is saved and only the deletion's save fails.
        String mensaje = sinPoderGuardar(ELIMINAR, añadir("Grapa"), "ELIMINAR");
        assertTrue(mensaje.startsWith("NO SE PUDO GUARDAR EL ARCHIVO"), mensaje);
        assertEquals("NO SE ENCONTRÓ EL PRODUCTO.", usar(ELIMINAR, "Nada", "ELIMINAR"));
    }

    /** Starts the program through main and returns the window it shows. */
    private static JFrame iniciar() throws Exception {
        GeneradorCodigosBarra.main(new String[0]);
        // An empty task waited for on the event thread returns only after the events queued before
        // it, so work main queued there has run and the frame is showing for ventana.
        SwingUtilities.invokeAndWait(() -> { });
        return ventana("GENERADOR DE CÓDIGOS DE BARRAS");
    }

    private String añadir(String nombre) throws Exception {
        String mensaje = usar(AÑADIR, nombre, "GENERAR CÓDIGO");
        // For a message ending in " 123456789", the substring after the last space gives
        // 123456789.
        return mensaje.substring(mensaje.lastIndexOf(' ') + 1);
    }

    /** Opens a job's window from the main one, types the text, presses its button, returns the last message. */
    private String usar(String opcion, String texto, String boton) throws Exception {
        pulsar(principal, opcion);
        JFrame ventana = ventana(opcion);
        buscar(ventana, JTextField.class, null).setText(texto);
        List<String> mensajes = pulsar(ventana, boton);
        SwingUtilities.invokeAndWait(ventana::dispose);
        // Earlier dialogs of the action are dropped; an action that shows none makes this get
        // throw.
        return mensajes.get(mensajes.size() - 1);
    }

    /** Like usar, with a folder in place of codigos.txt so that the job can't write it. */
    private String sinPoderGuardar(String opcion, String texto, String boton) throws Exception {
        // Files.delete throws if codigos.txt is absent, so it must exist beforehand; the finally
        // removes the folder and leaves no codigos.txt.
        Files.delete(ARCHIVO);
        Files.createDirectory(ARCHIVO);
        try {
            return usar(opcion, texto, boton);
        } finally {
            Files.delete(ARCHIVO);
        }
    }

    /** Presses the button on the event thread and closes each message dialog until its action ends. */
    private static List<String> pulsar(Container ventana, String texto) throws Exception {
        AbstractButton boton = buscar(ventana, AbstractButton.class, texto);
        CountDownLatch hecho = new CountDownLatch(1);
        // doClick does not return while a modal dialog it opened is showing, so the latch drops
        // only once the action and all its dialogs are done.
        SwingUtilities.invokeLater(() -> { boton.doClick(); hecho.countDown(); });
        List<String> mensajes = new ArrayList<>();
        long limite = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, records each showing dialog's text in the order found and disposes it
        // on the event thread, which the modal dialog keeps serving, so the action can go on.
        while (!hecho.await(20, TimeUnit.MILLISECONDS)) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane panel = buscar(w, JOptionPane.class, null);
                    mensajes.add(String.valueOf(panel.getMessage()));
                    SwingUtilities.invokeAndWait(w::dispose);
                }
            }
            // Ten seconds without the click returning fails the test with the messages seen so
            // far.
            if (System.currentTimeMillis() > limite) {
                fail("SIN RESPUESTA TRAS " + texto + ": " + mensajes);
            }
        }
        return mensajes;
    }

    private static JFrame ventana(String titulo) {
        for (Frame f : Frame.getFrames()) {
            // getFrames also lists disposed frames, so only showing ones count; the first exact
            // title match is returned.
            if (f.isShowing() && f.getTitle().equals(titulo)) {
                return (JFrame) f;
            }
        }
        throw new AssertionError("NO SE ABRIÓ " + titulo);
    }

    /** The first component of the type inside c, with the given text when texto isn't null. */
    private static <T extends Component> T buscar(Component c, Class<T> tipo, String texto) {
        // Depth-first, parent before children. A non-null texto is compared with getText of a
        // JLabel or else of an AbstractButton, so pass it only with those types.
        if (tipo.isInstance(c) && (texto == null
                || texto.equals(c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText()))) {
            return tipo.cast(c);
        }
        if (c instanceof Container) {
            for (Component hijo : ((Container) c).getComponents()) {
                T encontrado = buscar(hijo, tipo, texto);
                if (encontrado != null) {
                    return encontrado;
                }
            }
        }
        // Only a call on a window fails when nothing matched; calls on its children return null so
        // the search goes on with the next sibling.
        return c instanceof Window ? fail("NO HAY " + tipo.getSimpleName() + " " + texto) : null;
    }
}
