/*
 * A Swing desktop app that keeps article names keyed by nine-digit barcode numbers in a static
 * map, loaded from a comma-separated text file at startup and rewritten in full after each add or
 * delete. The main window holds four buttons, and each opens a small secondary window to add an
 * article, look up by number, look up by name, or delete. Adding draws a random code, stores it
 * with the name, writes a CODE_128 PNG named after the code into a folder, and saves the file.
 * Deleting removes the map entry and its PNG, then saves the file. The constructor must create the
 * folder and file before loading the codes.
 */
package com.mycompany.generadorcodigosbarra;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class GeneradorCodigosBarra extends JFrame {
    /**
     * Relative to the working directory. Each line holds one entry as "code,name", the format
     * cargarCodigos reads and guardarCodigos writes.
     */
    private static final String ARCHIVO = "codigos.txt";
    /**
     * The trailing slash matters because image paths are built by plain concatenation, e.g.
     * "codigos_barra/" + "000000042" + ".png".
     */
    private static final String RUTA_CODIGO_BARRA = "codigos_barra/";
    /**
     * Static, so every window and listener reads and changes the same entries. Keys are barcode
     * numbers and values are article names. Names are not kept unique by the map itself, only by
     * the check in the add window.
     */
    private static HashMap<String, String> codigosMap = new HashMap<>();

    public GeneradorCodigosBarra() {
        setTitle("GENERADOR DE CÓDIGOS DE BARRAS");
        setSize(500, 400);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        // The order is needed: inicializarRecursos creates codigos.txt if it is missing, so
        // cargarCodigos can open it instead of failing with its "could not load" message.
        inicializarRecursos();
        cargarCodigos();

        try {
            // Loaded from the working directory and registered so the "Montserrat" family name
            // used below resolves. If loading fails, the error is only printed, and Font objects
            // asking for that family fall back to a default font.
            Font montserrat = Font.createFont(Font.TRUETYPE_FONT, new File("Montserrat-Regular.ttf")).deriveFont(16f);
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(montserrat);
        } catch (IOException | FontFormatException e) {
            System.out.println("NO SE PUDO CARGAR LA FUENTE MONTSERRAT: " + e.getMessage());
        }

        // Five rows in one column hold the header and the four buttons, each cell getting the same
        // height.
        JPanel mainPanel = new JPanel(new GridLayout(5, 1));
        mainPanel.setBackground(new Color(2, 37, 83)); 
        mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        JLabel headerLabel = new JLabel("GENERADOR DE CÓDIGOS DE BARRAS", SwingConstants.CENTER);
        headerLabel.setFont(new Font("Montserrat", Font.BOLD, 20));
        headerLabel.setForeground(Color.WHITE);
        mainPanel.add(headerLabel);

        JButton agregarButton = new JButton("AÑADIR UN NUEVO ARTÍCULO");
        estilizarBoton(agregarButton);
        agregarButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mostrarVentanaAgregarArticulo();
            }
        });
        mainPanel.add(agregarButton);

        JButton buscarCodigoButton = new JButton("BUSCAR CÓDIGO DE BARRA POR NÚMERO");
        estilizarBoton(buscarCodigoButton);
        buscarCodigoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mostrarVentanaBuscarPorCodigo();
            }
        });
        mainPanel.add(buscarCodigoButton);

        JButton buscarNombreButton = new JButton("BUSCAR CÓDIGO DE BARRA POR NOMBRE");
        estilizarBoton(buscarNombreButton);
        buscarNombreButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mostrarVentanaBuscarPorNombre();
            }
        });
        mainPanel.add(buscarNombreButton);

        JButton eliminarButton = new JButton("ELIMINAR PRODUCTO");
        estilizarBoton(eliminarButton);
        eliminarButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mostrarVentanaEliminarProducto();
            }
        });
        mainPanel.add(eliminarButton);

        add(mainPanel, BorderLayout.CENTER);
        // Passing null centres the main window on the screen.
        setLocationRelativeTo(null);
    }

    private void estilizarBoton(JButton boton) {
        boton.setFont(new Font("Montserrat", Font.PLAIN, 14));
        boton.setBackground(Color.WHITE);
        boton.setForeground(new Color(2, 37, 83)); 
        boton.setPreferredSize(new Dimension(200, 50));
    }

    /**
     * Creates the folder and the file only when they are missing. Failures are printed and startup
     * goes on. A missing folder later shows up as the error dialog from generarImagenCodigoBarra.
     */
    private void inicializarRecursos() {
        File carpeta = new File(RUTA_CODIGO_BARRA);
        if (!carpeta.exists()) {
            if (carpeta.mkdirs()) {
                System.out.println("CARPETA " + RUTA_CODIGO_BARRA + " CREADA.");
            } else {
                System.out.println("NO SE PUDO CREAR LA CARPETA " + RUTA_CODIGO_BARRA + ".");
            }
        }

        File archivo = new File(ARCHIVO);
        if (!archivo.exists()) {
            try {
                if (archivo.createNewFile()) {
                    System.out.println("ARCHIVO " + ARCHIVO + " CREADO.");
                } else {
                    System.out.println("NO SE PUDO CREAR EL ARCHIVO " + ARCHIVO + ".");
                }
            } catch (IOException e) {
                System.out.println("ERROR AL CREAR EL ARCHIVO: " + e.getMessage());
            }
        }
    }

    /**
     * Entries are added to the shared map. If two lines carry the same code, the later line wins.
     */
    private void cargarCodigos() {
        try (BufferedReader br = new BufferedReader(new FileReader(ARCHIVO))) {
            String linea;
            while ((linea = br.readLine()) != null) {
                // Only the first comma splits the line, so a name that contains commas or is empty
                // is loaded whole; a line with no comma gives one part and is ignored.
                String[] partes = linea.split(",", 2);
                if (partes.length == 2) {
                    codigosMap.put(partes[0], partes[1]);
                }
            }
        } catch (IOException e) {
            System.out.println("NO SE PUDO CARGAR EL ARCHIVO O AUN NO EXISTE.");
        }
    }

    /**
     * Rewrites the whole file from the map on every change. Line order follows HashMap iteration,
     * not insertion. Returns false after showing an error dialog when the file can't be written.
     */
    private boolean guardarCodigos() {
        // FileWriter without append truncates the file, so the loop must write every map entry or
        // the missing ones are lost from disk.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(ARCHIVO))) {
            for (String codigo : codigosMap.keySet()) {
                bw.write(codigo + "," + codigosMap.get(codigo));
                bw.newLine();
            }
            return true;
        } catch (IOException e) {
            System.out.println("NO SE PUDO GUARDAR EL ARCHIVO.");
            JOptionPane.showMessageDialog(this, "NO SE PUDO GUARDAR EL ARCHIVO: " + e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private String generarCodigoBarra() {
        // Math.random() is in [0, 1), so the product truncates to 0 through 999,999,999. The %09d
        // format zero-pads, e.g. 42 becomes "000000042", so every code is exactly nine digits.
        int codigo = (int) (Math.random() * 1000000000); 
        return String.format("%09d", codigo);
    }

    private void generarImagenCodigoBarra(String codigo) {
        try {
            int ancho = 300; 
            int alto = 100;  
            // The code's digits are encoded as CODE_128 with a requested size of 300 by 100
            // pixels.
            BitMatrix matrix = new MultiFormatWriter().encode(codigo, BarcodeFormat.CODE_128, ancho, alto);
            // The file name is the code itself, e.g. codigos_barra/000000042.png. Deleting a
            // product rebuilds the same path to remove the image.
            Path path = FileSystems.getDefault().getPath(RUTA_CODIGO_BARRA + codigo + ".png");
            MatrixToImageWriter.writeToPath(matrix, "PNG", path);
            JOptionPane.showMessageDialog(this, "IMAGEN DEL CÓDIGO DE BARRA GENERADA CORRECTAMENTE EN LA CARPETA: " + path.toString(), "ÉXITO", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "ERROR AL GENERAR EL CÓDIGO DE BARRAS: " + e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void mostrarVentanaAgregarArticulo() {
        JFrame frame = new JFrame("AÑADIR UN NUEVO ARTÍCULO");
        frame.setSize(400, 200);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setLayout(new GridLayout(3, 2));
        frame.getContentPane().setBackground(new Color(2, 37, 83)); 
        frame.setLocationRelativeTo(null);

        JLabel nombreLabel = new JLabel("NOMBRE DEL ARTÍCULO:");
        nombreLabel.setForeground(Color.WHITE);
        nombreLabel.setFont(new Font("Montserrat", Font.PLAIN, 14));
        JTextField nombreField = new JTextField();
        JButton generarButton = new JButton("GENERAR CÓDIGO");
        estilizarBoton(generarButton);

        generarButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // containsValue scans all names and compares exactly, with case and spaces. So
                // "Pan" and "pan" can both be added, while the name search and delete windows
                // match ignoring case. An empty field is accepted as a name.
                String nombre = nombreField.getText();
                if (codigosMap.containsValue(nombre)) {
                    JOptionPane.showMessageDialog(frame, "YA EXISTE UN ARTÍCULO REGISTRADO CON ESTE NOMBRE.", "ERROR", JOptionPane.ERROR_MESSAGE);
                } else {
                    String codigo = generarCodigoBarra();
                    // The entry is stored before the image and the save, so guardarCodigos writes
                    // it out. Neither an image failure nor a save failure removes it from the map.
                    codigosMap.put(codigo, nombre);
                    generarImagenCodigoBarra(codigo);
                    if (guardarCodigos()) {
                        JOptionPane.showMessageDialog(frame, "CÓDIGO DE BARRA GENERADO: " + codigo, "ÉXITO", JOptionPane.INFORMATION_MESSAGE);
                    }
                    // The window closes whether or not the save succeeded. When saving fails, the
                    // error dialog from guardarCodigos is the only message shown.
                    frame.dispose();
                }
            }
        });

        frame.add(nombreLabel);
        frame.add(nombreField);
        frame.add(new JLabel(""));
        frame.add(generarButton);

        frame.setVisible(true);
    }

    private void mostrarVentanaBuscarPorCodigo() {
        JFrame frame = new JFrame("BUSCAR CÓDIGO DE BARRA POR NÚMERO");
        frame.setSize(400, 200);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setLayout(new GridLayout(3, 2));
        frame.getContentPane().setBackground(new Color(2, 37, 83)); 
        frame.setLocationRelativeTo(null);

        JLabel codigoLabel = new JLabel("NÚMERO DEL CÓDIGO DE BARRA:");
        codigoLabel.setForeground(Color.WHITE);
        codigoLabel.setFont(new Font("Montserrat", Font.PLAIN, 14));
        JTextField codigoField = new JTextField();
        JButton buscarButton = new JButton("BUSCAR");
        estilizarBoton(buscarButton);

        buscarButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The text is used exactly as typed. A leading space or a missing leading zero,
                // e.g. "42" instead of "000000042", finds no entry.
                String codigo = codigoField.getText();
                if (codigosMap.containsKey(codigo)) {
                    JOptionPane.showMessageDialog(frame, "EL CÓDIGO " + codigo + " PERTENECE A " + codigosMap.get(codigo), "RESULTADO", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(frame, "NO SE ENCONTRÓ EL CÓDIGO.", "ERROR", JOptionPane.ERROR_MESSAGE);
                }
                frame.dispose();
            }
        });

        frame.add(codigoLabel);
        frame.add(codigoField);
        frame.add(new JLabel(""));
        frame.add(buscarButton);

        frame.setVisible(true);
    }

    private void mostrarVentanaBuscarPorNombre() {
        JFrame frame = new JFrame("BUSCAR CÓDIGO DE BARRA POR NOMBRE");
        frame.setSize(400, 200);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setLayout(new GridLayout(3, 2));
        frame.getContentPane().setBackground(new Color(2, 37, 83)); 
        frame.setLocationRelativeTo(null);

        JLabel nombreLabel = new JLabel("NOMBRE:");
        nombreLabel.setForeground(Color.WHITE);
        nombreLabel.setFont(new Font("Montserrat", Font.PLAIN, 14));
        JTextField nombreField = new JTextField();
        JButton buscarButton = new JButton("BUSCAR");
        estilizarBoton(buscarButton);

        buscarButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String nombre = nombreField.getText();
                boolean encontrado = false;
                // Names are compared ignoring case, and the first match in HashMap iteration order
                // is reported. If several names differ only in case, which code is shown depends
                // on that order, not on when each was added.
                for (String codigo : codigosMap.keySet()) {
                    if (codigosMap.get(codigo).equalsIgnoreCase(nombre)) {
                        JOptionPane.showMessageDialog(frame, "EL NOMBRE " + nombre + " PERTENECE AL CÓDIGO DE BARRA " + codigo, "RESULTADO", JOptionPane.INFORMATION_MESSAGE);
                        encontrado = true;
                        break;
                    }
                }
                if (!encontrado) {
                    JOptionPane.showMessageDialog(frame, "NO SE ENCONTRÓ EL NOMBRE.", "ERROR", JOptionPane.ERROR_MESSAGE);
                }
                frame.dispose();
            }
        });

        frame.add(nombreLabel);
        frame.add(nombreField);
        frame.add(new JLabel(""));
        frame.add(buscarButton);

        frame.setVisible(true);
    }

    private void mostrarVentanaEliminarProducto() {
        JFrame frame = new JFrame("ELIMINAR PRODUCTO");
        frame.setSize(400, 200);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setLayout(new GridLayout(3, 2));
        frame.getContentPane().setBackground(new Color(2, 37, 83)); 
        frame.setLocationRelativeTo(null);

        JLabel codigoNombreLabel = new JLabel("NOMBRE O NÚMERO DEL CÓDIGO:");
        codigoNombreLabel.setForeground(Color.WHITE);
        codigoNombreLabel.setFont(new Font("Montserrat", Font.PLAIN, 14));
        JTextField codigoNombreField = new JTextField();
        JButton eliminarButton = new JButton("ELIMINAR");
        estilizarBoton(eliminarButton);

        eliminarButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String entrada = codigoNombreField.getText();
                boolean eliminado = false;
                // Matches either the exact code or the name ignoring case. Only the first matching
                // entry is removed. The break right after remove is needed, because continuing to
                // iterate the key set after changing the map would throw
                // ConcurrentModificationException.
                for (String codigo : codigosMap.keySet()) {
                    if (codigo.equals(entrada) || codigosMap.get(codigo).equalsIgnoreCase(entrada)) {
                        codigosMap.remove(codigo);
                        Path path = FileSystems.getDefault().getPath(RUTA_CODIGO_BARRA + codigo + ".png");
                        try {
                            // A missing image is not an error here. Any other IOException is only
                            // printed, and the entry stays removed from the map.
                            Files.deleteIfExists(path);
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                        }
                        // The success message repeats the text the user typed, which may be a code
                        // or a name, not the stored name.
                        if (guardarCodigos()) {
                            JOptionPane.showMessageDialog(frame, "PRODUCTO ELIMINADO: " + entrada, "ÉXITO", JOptionPane.INFORMATION_MESSAGE);
                        }
                        eliminado = true;
                        break;
                    }
                }
                if (!eliminado) {
                    JOptionPane.showMessageDialog(frame, "NO SE ENCONTRÓ EL PRODUCTO.", "ERROR", JOptionPane.ERROR_MESSAGE);
                }
                frame.dispose();
            }
        });

        frame.add(codigoNombreLabel);
        frame.add(codigoNombreField);
        frame.add(new JLabel(""));
        frame.add(eliminarButton);

        frame.setVisible(true);
    }

    public static void main(String[] args) {
        // The frame is built and shown on the event dispatch thread. So the constructor and every
        // listener that touches the shared map run on that one thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new GeneradorCodigosBarra().setVisible(true);
            }
        });
    }
}
