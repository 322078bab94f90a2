import hr.fenroria.templater.Configuration;
import hr.fenroria.templater.DocumentFactory;
import hr.fenroria.templater.TemplateDocument;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;

/**
 * Fills the template named first on the command line and writes the document named second:
 * {@code java -cp <classpath> example/FillTemplate.java invoice.docx out.docx}.
 * The type comes from the template's extension (docx, xlsx, pptx, xml, txt, csv, …).
 * Tags the template may use: [[number]], [[customer.name]], [[items.name]], [[items.price]], [[total]].
 */
public class FillTemplate {
    public static class Customer {
        public final String name;
        public Customer(String name) { this.name = name; }
    }

    public static class Item {
        public final String name;
        public final BigDecimal price;
        public Item(String name, String price) { this.name = name; this.price = new BigDecimal(price); }
    }

    public static class Invoice {
        public final String number = "2026-0042";
        public final Customer customer = new Customer("Ana Horvat");
        public final List<Item> items = List.of(new Item("Paper", "4.50"), new Item("Ink", "19.90"), new Item("Stapler", "7.25"));
        public BigDecimal getTotal() { return items.stream().map(i -> i.price).reduce(BigDecimal.ZERO, BigDecimal::add); }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: FillTemplate <template> <output>");
            System.exit(2);
        }
        String extension = args[0].substring(args[0].lastIndexOf('.') + 1);
        DocumentFactory factory = Configuration.builder().build();
        try (InputStream in = new FileInputStream(args[0]);
             OutputStream out = new FileOutputStream(args[1])) {
            TemplateDocument doc = factory.open(in, extension, out);
            doc.process(new Invoice());
            doc.close();
        }
        System.out.println("wrote " + args[1]);
    }
}
