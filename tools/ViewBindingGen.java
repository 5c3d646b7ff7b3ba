/*
 * Generates one Java view-binding class for each layout XML file. main empties the output package
 * directory, then takes the layouts in filename order. It skips any layout whose binding class
 * already exists under the source directory, and parses the rest. collect walks the elements
 * depth-first and gathers every element with an android:id, and type, camel and pascal turn tags
 * and ids into Java types and identifiers. Sorting both the files and the collected views keeps
 * the generated output deterministic.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** View binding classes (the shape AGP generates) for res/layout/*.xml.
 *  usage: java ViewBindingGen.java RES_LAYOUT_DIR OUT_DIR JAVA_SRC_DIR PACKAGE */
public class ViewBindingGen {
  static final String A = "http://schemas.android.com/apk/res/android";
  static final Set<String> VIEW_PKG = Set.of("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView");

  record V(String field, String id, String type, String kind) {}

  public static void main(String[] a) throws Exception {
    File in = new File(a[0]), src = new File(a[2]);
    String pkg = a[3], dir = pkg.replace('.', '/') + "/databinding/";
    File out = new File(a[1], dir);
    out.mkdirs();
    // Every file already in the output directory is deleted first, so bindings for layouts that no
    // longer exist disappear. requireNonNull fails if the directory cannot be listed.
    for (File old : Objects.requireNonNull(out.listFiles())) old.delete();
    File[] layouts = in.listFiles((d, n) -> n.endsWith(".xml"));
    Arrays.sort(layouts);
    int n = 0;
    for (File f : layouts) {
      // For example, item_row.xml becomes the class ItemRowBinding.
      String name = f.getName().replace(".xml", ""), cls = pascal(name) + "Binding";
      // A hand-written .java or .kt file at the same package path takes precedence. Such a layout
      // is neither generated nor counted in n.
      if (new File(src, dir + cls + ".java").exists() || new File(src, dir + cls + ".kt").exists()) continue;
      var dbf = DocumentBuilderFactory.newInstance();
      // Namespace awareness is required, or getAttributeNS(A, "id") would never match android:id.
      dbf.setNamespaceAware(true);
      Element root = dbf.newDocumentBuilder().parse(f).getDocumentElement();
      List<V> views = new ArrayList<>();
      collect(root, root, views);
      // This order fixes the order of the fields, the constructor parameters and the lookups in
      // bind.
      views.sort(Comparator.comparing(V::field));
      Files.writeString(new File(out, cls + ".java").toPath(), gen(pkg, name, cls, type(root), views));
      n++;
    }
    System.out.println("view bindings: " + n + " classes in " + out);
  }

  static void collect(Element e, Element root, List<V> out) {
    String id = e.getAttributeNS(A, "id");
    if (!id.isEmpty()) {
      // The part before the slash is dropped, so "@+id/title_text" gives id title_text and field
      // titleText.
      id = id.substring(id.indexOf('/') + 1);
      String field = camel(id);
      // An include becomes the binding class of the included layout, so "@layout/row_header" gives
      // RowHeaderBinding. A root element with an id is marked "root", so bind casts rootView
      // instead of looking it up.
      if (e.getTagName().equals("include")) {
        String l = e.getAttribute("layout");
        out.add(new V(field, id, pascal(l.substring(l.indexOf('/') + 1)) + "Binding", "include"));
      } else out.add(new V(field, id, type(e), e == root ? "root" : null));
    }
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
      if (c instanceof Element ce) collect(ce, root, out);
  }

  /**
   * A <view> tag uses its class attribute, and dotted names are kept as they are. WebView maps to
   * android.webkit, names in VIEW_PKG map to android.view, and every other name maps to
   * android.widget, so TextView gives android.widget.TextView.
   */
  static String type(Element e) {
    String t = e.getTagName();
    if (t.equals("view")) t = e.getAttribute("class");
    if (t.contains(".")) return t;
    if (t.equals("WebView")) return "android.webkit.WebView";
    return (VIEW_PKG.contains(t) ? "android.view." : "android.widget.") + t;
  }

  /**
   * Empty segments from repeated or leading underscores are skipped, and the first segment keeps
   * its case, so "my__list_item" gives myListItem.
   */
  static String camel(String s) {
    StringBuilder b = new StringBuilder();
    for (String p : s.split("_")) {
      if (p.isEmpty()) continue;
      b.append(b.length() == 0 ? p : Character.toUpperCase(p.charAt(0)) + p.substring(1));
    }
    return b.toString();
  }

  /**
   * An empty or all-underscore input throws StringIndexOutOfBoundsException at charAt(0).
   */
  static String pascal(String s) {
    String c = camel(s);
    return Character.toUpperCase(c.charAt(0)) + c.substring(1);
  }

  static String gen(String pkg, String layout, String cls, String rt, List<V> vs) {
    StringBuilder b = new StringBuilder();
    b.append("package ").append(pkg).append(".databinding;\n\n")
        .append("import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n")
        .append("import androidx.annotation.NonNull;\nimport androidx.annotation.Nullable;\n")
        .append("import androidx.viewbinding.ViewBinding;\nimport androidx.viewbinding.ViewBindings;\n")
        .append("import ").append(pkg).append(".R;\n\n")
        .append("public final class ").append(cls).append(" implements ViewBinding {\n")
        .append("  @NonNull\n  private final ").append(rt).append(" rootView;\n\n");
    // params builds the private constructor's signature, and args builds the argument list of the
    // final new call. The root argument is rootView cast to the root type.
    StringJoiner params = new StringJoiner(", "), args = new StringJoiner(", ");
    params.add("@NonNull " + rt + " rootView");
    args.add("(" + rt + ") rootView");
    for (V v : vs) {
      b.append("  @NonNull\n  public final ").append(v.type).append(' ').append(v.field).append(";\n\n");
      params.add("@NonNull " + v.type + " " + v.field);
      // For an include, the constructor receives the nested binding binding_<field> that bind
      // creates, not the raw View.
      args.add("include".equals(v.kind) ? "binding_" + v.field : v.field);
    }
    b.append("  private ").append(cls).append('(').append(params).append(") {\n    this.rootView = rootView;\n");
    for (V v : vs) b.append("    this.").append(v.field).append(" = ").append(v.field).append(";\n");
    b.append("  }\n\n  @Override\n  @NonNull\n  public ").append(rt).append(" getRoot() {\n    return rootView;\n  }\n\n")
        .append("  @NonNull\n  public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater) {\n")
        .append("    return inflate(inflater, null, false);\n  }\n\n")
        .append("  @NonNull\n  public static ").append(cls)
        .append(" inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {\n")
        .append("    View root = inflater.inflate(R.layout.").append(layout).append(", parent, false);\n")
        .append("    if (attachToParent) {\n      parent.addView(root);\n    }\n    return bind(root);\n  }\n\n")
        .append("  @NonNull\n  public static ").append(cls).append(" bind(@NonNull View rootView) {\n");
    // The body is built separately because it must be indented one level deeper when it sits
    // inside the labelled missingId block.
    StringBuilder body = new StringBuilder();
    boolean lookups = false;
    for (V v : vs) {
      if ("root".equals(v.kind)) {
        body.append("    ").append(v.type).append(' ').append(v.field).append(" = (").append(v.type).append(") rootView;\n\n");
        continue;
      }
      lookups = true;
      boolean inc = "include".equals(v.kind);
      // id is assigned before each lookup, so after a break it still names the view that was not
      // found, for the exception message.
      body.append("    id = R.id.").append(v.id).append(";\n    ").append(inc ? "View" : v.type).append(' ')
          .append(v.field).append(" = ViewBindings.findChildViewById(rootView, id);\n    if (")
          .append(v.field).append(" == null) {\n      break missingId;\n    }\n");
      if (inc) body.append("    ").append(v.type).append(" binding_").append(v.field).append(" = ")
          .append(v.type).append(".bind(").append(v.field).append(");\n");
      body.append('\n');
    }
    String ret = "return new " + cls + "(" + args + ");\n";
    // When there are no lookups, the label and the id variable are left out, and bind simply
    // returns.
    if (!lookups) return b.append(body).append("    ").append(ret).append("  }\n}\n").toString();
    // The regex adds two spaces to each non-empty line and leaves blank lines alone. A normal pass
    // returns inside the block, while a break falls through to the NullPointerException.
    b.append("    int id;\n    missingId: {\n").append(body.toString().replaceAll("(?m)^(?=.)", "  "))
        .append("      ").append(ret).append("    }\n")
        .append("    String missingId = rootView.getResources().getResourceName(id);\n")
        .append("    throw new NullPointerException(\"Missing required view with ID: \".concat(missingId));\n  }\n}\n");
    return b.toString();
  }
}
