/*
 * Command-line tool that rewrites every case and separator variant of one word with the matching
 * variant of another, across a fixed directory tree. run fills parallel find/replace lists through
 * setupWords, asks for confirmation on standard input, then walks the tree with a FileVisitor.
 * Each accepted file is rewritten only if its text changes.
 */
package eye.util.codegen;

import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.FileVisitor;
import eye.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Replaces all case and separator variants of a word in source files
 */
public class ReplaceWordVarients {


  public static String word = "handler";

  public static String replace = "listener";

  public static void main(String[] args) {
    new ReplaceWordVarients().run();
  }

  /**
   * Parallel to replacements: index i in both lists forms one find/replace pair, kept in step by
   * add.
   */
  protected final List<String> varients = new ArrayList();

  protected final List<String> replacements = new ArrayList();

  protected void replace(File file) {
    String fileContents = FileUtil.load(file.getAbsolutePath());
    String body = new String(fileContents);
    body = replace(body);
    // Saves only when substitution changed something, so untouched files are not rewritten.
    if (!fileContents.equals(body)) {
      System.out.println("Processing " + file);
      FileUtil.save(file, body);
    }
  }

  /**
   * Plain substring replacement in list order; later pairs see text already changed by earlier
   * ones, and matches inside longer words are replaced too.
   */
  protected String replace(String body) {
    for (int i = 0; i < varients.size(); i++) {
      String curName = varients.get(i);
      String curReplace = replacements.get(i);
      body = body.replace(curName, curReplace);
    }
    return body;
  }

  protected void setupWords(String word, String replace) {
    add(word, replace);

    String typeName = StringUtil.upperCaseFirstLetter(word);
    String typeReplacement = StringUtil.upperCaseFirstLetter(replace);
    add(typeName, typeReplacement);

    String commentName = StringUtil.addSepToJavaNormalFormName(word, " ");
    String commentReplacement = StringUtil.addSepToJavaNormalFormName(
        replace, " ");
    add(commentName, commentReplacement);

    String constantName = StringUtil.addSepToJavaNormalFormName(word, "_")
        .toUpperCase();
    String constantReplacement = StringUtil.addSepToJavaNormalFormName(replace,
        "_").toUpperCase();
    add(constantName, constantReplacement);

    String variableName = StringUtil.lowerCaseFirstLetter(word);
    add(variableName, StringUtil.lowerCaseFirstLetter(replace));

    String lowerName = word.toLowerCase();
    if (!lowerName.equals(variableName)) {
      add(lowerName, replace.toLowerCase());
    }

    for (int i = 0; i < varients.size(); i++) {
      String curName = varients.get(i);
      String curReplace = replacements.get(i);
      System.out.println(curName + " --> " + curReplace);
    }
  }

  private void add(String name, String replace) {
    // A duplicate name is dropped, so the first mapping for a variant wins and both lists stay
    // aligned.
    if (varients.indexOf(name) == -1) {
      varients.add(name);
      replacements.add(replace);
    }
  }

  private void run() {
    setupWords(word, replace);

    try {
      System.out.println("Are these the replacements you want?");
      // Reads one byte; anything other than 'y', including end of input (-1), aborts before any
      // file is touched.
      int value = System.in.read();
      if (value != "y".charAt(0)) {
        System.out.println("Aborting");
        System.exit(0);
      }
    } catch (IOException e) {
      throw ExceptionUtil.wrap(e);
    }

    FileVisitor v = new FileVisitor() {

      @Override
      public boolean accept(File pathname) {
        if (pathname.isDirectory()) {
          // A directory is entered only if its name has no dot, so folders such as .git are
          // skipped.
          return pathname.getName().matches("[^.]*");
        }
        String name = pathname.getName();
        // Besides Java sources, only tsv, vocab and txt files are rewritten; Java files whose name
        // contains FixCodeReplace are left alone.
        return (name.endsWith(".java") && !name.contains("FixCodeReplace"))
            || name.endsWith("tsv") || name.endsWith("vocab")
            || name.endsWith("txt");
      }

      @Override
      public void processFile(File file) throws Exception {
        ReplaceWordVarients.this.replace(file);
      }

    };
    FileUtil.process(v, new File("C:/p/javaEye"));
    System.out.println("-----------Done-----------");
  }
}
