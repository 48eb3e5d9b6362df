package melveRa.updater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Updater {
  public static boolean _NO_DIALOG = false;
  
  /** Par&aacute;metro de dialogo */
  public static final String DIALOG = "-no_gui";
  
  /** Nombre del archivo zip con las actualizaciones respecto de las clases del programa*/
  public static final String CLASS_ZIP = "classes.zip";

  /** Caracter de comentarios para archivos de cambios*/
  public static final String COMENTS = "#";
  
  /** Comando para la modificaci&oacute;n de un archivo **/
  public static final String MODIFY_FILE = "mf";
  
  /** Comando para la eliminaci&oacute;n de un archivo **/
  public static final String DELETE_FILE = "df";
  
  /** Comando para la modificaci&oacute;n de una clase **/
  public static final String MODIFY_CLASS = "mc";  
  
  /** Comando para la eliminaci&oacute;n de una clase **/
  public static final String DELETE_CLASS = "dc";
  
  /** Comando para la copia de un archivo **/
  public static final String COPY_FILE = "cf";
  
  /** Comando para el movimiento de un archivo **/
  public static final String MOVE_FILE = "mvf";
  
  /** Comando para la sustitución especial de lineas que comienzan con un determinado substring **/
  public static final String SPECIAL_REPLACE = "sr";
  
  /** Comando para la ejecución de una aplicación **/
  public static final String RUN_APLICATION = "ex"; // se ejecuta el archivo en el path dado
  
  /** Variable que apunta al HOME de la aplicación*/
  public static final String HOME_VAL = "%home";
  
  /** Variable que apunta al archivo product.app.pu.properties*/
  public static final String PROP_VAL = "%prop";
  
  /** Cantidad total de lineas a a ejectuar */
  public static int COUNT_LINES = 0;

  /** Dialogo de progreso */
  public static UpdaterDlg _uDlg;
 
  /**
   * This is per-instance state shared by changeSubstring, readFromFile and writeToFile. main
   * creates a new Updater for each command.
   */
  private File _textFile;
  private String _fileString;
  
  /** Directorio que contiene la aplicación */
  public static String HOME;
  
  /** Filtro para los nombres de los archivos */
  private static FileFilter _filterApp;
  
  /** Indica si el archivo de properties fue encontrado */
  public static boolean _found = false;
  
  private static String _pathPropertiesMac;
  
  /** Nombre del archivo de properties */
  public static String PROPERTIES_FILE = "product.app.pu.properties";
  
  /** Path hasta el archivo de properties */
  public static String PROPERTIES_FILE_PATH;
  /**
   * Elimina un archivo
   * @param path Path del archivo a eliminar 
   */
  public void delete(String path) {
    // A missing file is ignored.
    _textFile = new File(path);
    if (_textFile.exists())
      _textFile.delete();
  }
  
  /**
   * Copia un archivo
   * @param pathS Path del archivo a copiar
   * @param pathD Path final hacia donde se copia el archivo
   * @return true si el archivo fue copiado
   */
  public boolean copy(String pathS, String pathD) {
    // The destination is overwritten. The method returns false if the source is missing or any
    // read or write fails, and a partial destination may remain. Both streams are closed in either
    // case.
    boolean copied = false;
    FileInputStream fis  = null;
    FileOutputStream fos = null;
    try {
      File f = new File(pathS);
      if (f.exists()) {
        fis = new FileInputStream(pathS);
        fos = new FileOutputStream(pathD);
            
        byte[] buf = new byte[4096];
        int i = 0;
        while ((i = fis.read(buf)) != -1) {
          fos.write(buf, 0, i);
        }
        copied = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (fis != null) {
      try {
        fis.close();
      } catch (IOException e) {
      }
    }
    
    if (fos != null) {
      try {
        fos.close();
      } catch(IOException e) {
      }
    }
    return copied;
  }
  
  /**
   * Cambia una subcadena de un archivo por otra
   * @param path Path del archivo sobre el que se hara la modificaci&oacute;n
   * @param before Cadena a cambiar
   * @param after Cadena por la que se cambiara
   */
  public void changeSubstring(String path, String before, String after) {
    // readFromFile appends to _fileString, so it must be reset before each read.
    _fileString = "";
    _textFile = new File(path);
    if (_textFile.exists()) {
      if (!readFromFile())
        return; // No se pudo leer: el archivo queda como estaba
      _fileString = replace(_fileString, before, after);
      writeToFile();
    }
  }

  /**
   * Reemplaza un substring por otro en un String
   * @param str String al que se desea encontrarle el substring
   * @param pattern Patron a buscar
   * @param replace Patron por el cual se reemplazara el patron pattern
   * @return Retorna el string resultante
   */
  public String replace(String str, String pattern, String replace) {
    int s = 0;
    int e = 0;
    StringBuffer result = new StringBuffer();

    // pattern must not be empty. indexOf("", s) returns s, so s would never advance.
    while ((e = str.indexOf(pattern, s)) >= 0) {
      result.append(str.substring(s, e));
      result.append(replace);
      s = e+pattern.length();
    }
    result.append(str.substring(s));
    return result.toString();
  }

  /**
   * Cambia las clases del jar pasado por parametro por las existentes
   * en el classes.zip y elimina las indicadas
   * @param jarPath Dep&oacute;sito de librerias sobre el que se
   * realizan los cambios
   * @param paths Conjunto de clases para cambiar
   */
  public void changeClass(String jarPath, Vector paths) {
    Hashtable newClass = new Hashtable();
    Hashtable deleteClass = new Hashtable();
    Vector modTableTmp = new Vector();
    Vector modTable = new Vector();
    
    try {
      File classesZip = new File(CLASS_ZIP);
      ZipFile classesZipFile = new ZipFile(classesZip);

      File fileJar = new File(jarPath);
      ZipFile jarFile = new ZipFile(fileJar);
      
      // Obtengo los modulos nlk
      if (fileJar.getName().indexOf("nlk") != -1) {
        Enumeration t = jarFile.entries();
        while (t.hasMoreElements()) {
          ZipEntry entry = (ZipEntry)t.nextElement();
          if (entry.getName().endsWith("Mod.class"))
            modTableTmp.add(entry.getName());
        }
      }
      
      Enumeration l = paths.elements();
      while (l.hasMoreElements()) {
        Vector temp = (Vector)l.nextElement();
        String command = (String)temp.elementAt(0);
        String tmpURL = (String)temp.elementAt(2);
        // The class path token must be quoted. Its first and last characters are dropped without
        // checking.
        String url = tmpURL.substring(1, tmpURL.length()-1);
        
        if (command.equalsIgnoreCase(MODIFY_CLASS)) {
          // A modified class absent from classes.zip is skipped silently, and the jar's own copy
          // is kept.
          if (classesZipFile.getEntry(url) != null)
            newClass.put(url, classesZipFile.getEntry(url)); // Tabula los .class que hay que cambiar
        }
        else {
          if (command.equalsIgnoreCase(DELETE_CLASS)) {
            if (jarFile.getEntry(url) != null) {
              deleteClass.put(url, jarFile.getEntry(url)); // Tabula los .class que hay que borrar
              if (url.endsWith("Mod.class"))
                modTableTmp.remove(url);
              if (!_NO_DIALOG)
                _uDlg.setBar();
            }
          }
        }
      }

      Hashtable currentFile = new Hashtable();
      Vector vDiffClass = new Vector();
      Enumeration k = jarFile.entries();
      while (k.hasMoreElements()) { // Obtengo todas las clases de los .jar
        ZipEntry entry = (ZipEntry)k.nextElement();
         // Jar entries that are replaced or deleted are left out here. Entries from classes.zip
         // are added next under the same names.
         if ((newClass.get(entry.getName()) == null) && (deleteClass.get(entry.getName()) == null)) { // Agrego solo las que no seran cambiadas ni eliminadas
           currentFile.put(entry.getName(), jarFile); // Agrego las clases que no hay que cambiar
         }
      }

      Enumeration m = newClass.elements();
      while (m.hasMoreElements()) { // Agrego las clases que hay que cambiar
        ZipEntry entry = (ZipEntry)m.nextElement();
        currentFile.put(entry.getName(), classesZipFile);
        
        vDiffClass.add(entry.getName());
      }
      
      File outTmpJar = new File(jarPath + ".tmp");
      ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outTmpJar));

      InputStream is = null;
      ZipFile actualZipFile = null;
      
      /* Comienzo primero con los modulos */
      if (fileJar.getName().indexOf("nlk") != -1) {
        Enumeration n = modTableTmp.elements();
        while (n.hasMoreElements()) {
          String tmpStr = (String)n.nextElement();
          // Removing the name here keeps the general pass below from writing it a second time. A
          // module listed in mc maps to classes.zip, so the new version is the one written first.
          actualZipFile = (ZipFile)currentFile.remove(tmpStr); // Remuevo el archivo ya que sera descartado -> Evito que se duplique
          ZipEntry actualEntry = actualZipFile.getEntry(tmpStr); // Caso contrario lanza excepcion
          is = actualZipFile.getInputStream(actualEntry);
          
          // The entry is reused from another zip. Clearing the recorded compressed size lets
          // ZipOutputStream recompress without the size check failing.
          actualEntry.setCompressedSize(-1L);
          zos.putNextEntry(actualEntry);
          
          if (is != null) { // Esta condicion se incluye para los RESOURCE_BUNDLE
            int byteCopied = 0;
            while ((byteCopied = is.read()) != -1) {
              zos.write(byteCopied);
            }
            zos.flush();
            is.close();
          }
        }
      }
      
      Enumeration j = currentFile.keys();
      while (j.hasMoreElements()) {
        String tmpString = (String)j.nextElement();
        int index = vDiffClass.indexOf(tmpString);
        
        if (index != -1) {
          if (!_NO_DIALOG)
            _uDlg.setBar();
          vDiffClass.removeElementAt(index);
        }
        
        actualZipFile = (ZipFile)currentFile.get(tmpString);
        ZipEntry actualEntry = actualZipFile.getEntry(tmpString); // Caso contrario lanza excepcion
        is = actualZipFile.getInputStream(actualEntry);
          
        actualEntry.setCompressedSize(-1L);
        zos.putNextEntry(actualEntry);

        if (is != null) { // Esta condicion se incluye para los RESOURCE_BUNDLE
          int byteCopied = 0;
          while ((byteCopied = is.read()) != -1) {
            zos.write(byteCopied);
          }
          zos.flush();
          is.close();
        }
      }
      
      // This advances the bar for modified classes that vDiffClass still holds, namely those
      // already written in the module pass.
      if (!_NO_DIALOG)
        _uDlg.setBar(vDiffClass.size());
      zos.close();
      jarFile.close();
      // The old jar is deleted only after the temporary jar is fully written and closed. Any
      // exception before this point leaves the original jar untouched.
      fileJar.delete();  // Elimino el .jar
      outTmpJar.renameTo(fileJar); // El nuevo .jar con las clases actualizadas toma el nombre del antiguo
    } catch (Exception errSet) {
      errSet.printStackTrace();
    }
  }

  /**
   * Abre un archivo con el fin de leer su contenido
   * @return true si el archivo fue leido completo
   */
  public boolean readFromFile() {
    try {
      FileInputStream fis = new FileInputStream(_textFile);
      BufferedReader br = new BufferedReader(new InputStreamReader(fis));

      String line;
      while ((line = br.readLine()) != null) {
        // Every line gets "\n", whatever its original ending. A file without a final newline gains
        // one when it is written back.
        _fileString += line + "\n";
      }
      br.close();
      fis.close();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Escribe el contenido de un String en un archivo
   */
  public void writeToFile() {
    try {
      FileOutputStream fos = new FileOutputStream(_textFile);
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));

      // Each "\n" becomes line.separator. i skips the inserted characters: with "\r\n", i gains 1
      // and the loop's ++ moves past the '\n'.
      for (int i = 0; i < _fileString.length(); i++) {
        if (_fileString.charAt(i) == '\n') {
          _fileString = _fileString.substring(0, i) + 
                        System.getProperty("line.separator") + 
                        _fileString.substring(i + 1, _fileString.length());
          i += System.getProperty("line.separator").length() - 1;
        }
      }
      bw.write(_fileString);
      bw.close();
      fos.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Cambia todo linea que comience con 'token' por 
   * una cadena compuesta por la cadena original mas 'relPath'
   * @param path Archivo por el que se realizará el cambio 
   * @param token Token que debe estar al comienzo de la línea
   * @param relPath Path relativo del directorio a partir del cual se realizara la concatenación
   */
  public void specialReplace(String path, String token, String relPath) {                 
    try {
      RandomAccessFile rf = new RandomAccessFile(path, "r");
      // The temporary file is always "file.tmp" in the working directory, truncated first.
      // writeBytes keeps only the low byte of each char, matching readLine's byte-per-char
      // reading.
      RandomAccessFile rw = new RandomAccessFile("file.tmp", "rw");

      String tmpIn = "";
      rw.setLength(0);
      while ((tmpIn = rf.readLine()) != null) {
        // A matching line gets relPath appended. If the line ends in a backslash, two more
        // backslashes follow; otherwise a '/'. For example, with token "cp=" and relPath "lib",
        // "cp=/opt/" becomes "cp=/opt/lib/".
        if (tmpIn.startsWith(token)) {
          String tmpStr = tmpIn.substring(tmpIn.length()-1, tmpIn.length());
          if (tmpStr.equals("\\")) {
            rw.writeBytes(tmpIn + relPath + "\\\\");
            rw.writeBytes(System.getProperty("line.separator"));
          } else {
              rw.writeBytes(tmpIn + relPath + "/");
              rw.writeBytes(System.getProperty("line.separator"));
          }
        }
        else {
          rw.writeBytes(tmpIn); 
          rw.writeBytes(System.getProperty("line.separator")); 
        }
      }
      rf.close();
      rw.close();

      // The original is replaced only after the whole file has been rewritten.
      new File(path).delete();
      new File("file.tmp").renameTo(new File(path));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Ejecuta una aplicación en un proceso nuevo
   * @param path Path hacia la aplicación a ejecutar
   */
  public void runAplication(String path) {
    if (new File(path).exists()) {
      try {
        // The array form keeps a path with spaces as one program name. The process is started and
        // not waited for.
        Runtime.getRuntime().exec(new String[] {path});
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /** 
   * Cambia los tokens por los paths correspondientes  
   * @param os String al que se deben cambiar los tokens
   * @return String que posee los paths y nombres asignados a los tokens
   */
  public String changeString(String os) {
    // HOME defaults to the parent of the working directory. It is computed once and kept for all
    // later calls, since it is static.
    if (HOME == null) {
      String dir = System.getProperty("user.dir");
      HOME = new File(dir).getParentFile().getPath();
    }
    if (os.indexOf(HOME_VAL) != -1)
      os = this.replaceString(os, HOME_VAL, HOME);

    if (os.indexOf(PROP_VAL) != -1) {
      findProperties();
      // With no properties file found, %prop stays in the string as it is.
      if (getPropertiesFile() != null) // Sin archivo de properties el token queda como esta
        os = replaceString(os, PROP_VAL, getPropertiesFile());
    }
    return os;
  }

  /**
   * Reemplaza en un String un substring por otro
   * @param os String en donde se debe hacer el reemplazo
   * @param old Substring a ser modificado
   * @param s Variable que indica el ambiente Home
   * @return String con el reemplazo correspondiente
   */
  public String replaceString(String os, String old, String s) {
    // old is used as a regular expression, which works for %home and %prop. Backslashes in s
    // become '/' first, so replaceAll does not treat them as escapes in the replacement.
    os = os.replaceAll(old, replaceSeparator(s, "\\", "/"));
    return os;
  }
  
  /**
   * Cambia un caracter separator por otro en un string
   * @param os String en donde se debe hacer el reemplazo
   * @param oldSep Caracter a ser modificado
   * @param newSep Caracter por el cual se hara el reemplazo
   * @return String con el reemplazo correspondiente
   */
  public String replaceSeparator(String os, String oldSep, String newSep) {
    // oldSep is assumed to be one character, since only one character after it is skipped. newSep
    // must not contain oldSep, or the loop never ends.
    while (os.indexOf(oldSep) != -1) {
      String first = os.substring(0, os.indexOf(oldSep));
      String second = os.substring(os.indexOf(oldSep)+1, os.length());
      os = first + newSep + second;
    }
    return os;
  }
  
  /**
   * Método principal del actualizador
   * @param args Comandos definidos dentro de la aplicación para realizar los
   * cambios de código fuente del producto
   */
  public static void main(String[] args) {
    Vector vFile = new Vector();
    String value;
    // -no_gui must be the second argument. With it, no dialog is created and every _uDlg call
    // below is skipped.
    if (args.length > 1 && args[1].equals(DIALOG))
      _NO_DIALOG = true;
    // If args is empty or the file cannot be read, the caught exception leaves vFile empty. A
    // missing file returns before any dialog appears.
    try {
      File file = new File(args[0]);
      if (!file.exists())
        return;
      
      FileInputStream fis  = new FileInputStream(file);
      BufferedReader br = new BufferedReader(new InputStreamReader(fis));

      while ((value = br.readLine()) != null) {
        vFile.add(value);
      }
      br.close();
      fis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    Hashtable t = new Hashtable();

    Hashtable order = new Hashtable();
    Integer ind = new Integer(0);

    // Each command line is grouped under a key. mc and dc lines go under their unquoted jar name,
    // so all changes to one jar are applied in one rewrite, at the position of that jar's first
    // line. Any other line is its own key, so a repeated identical line runs only once.
    for (int i = 0; i < vFile.size(); i++) {
      String comand = (String)vFile.get(i);
      if (comand.length() == 0 || comand.indexOf(COMENTS) == 0)
        continue;
      
      // Each ", " becomes a tab, so both separators split tokens, including a ", " inside quotes.
      // For example, mf, "a", "b", "c" gives the four tokens mf, "a", "b" and "c". The string
      // shrinks by one character per replacement, and the loop bound follows it.
      for (int j = 0; j < comand.length()-1; j++) {
        if (comand.charAt(j) == ',' && comand.charAt(j+1) == ' ') {
          String beforeComa = comand.substring(0, j);
          String afterComa = comand.substring(j+2, comand.length());
          comand = beforeComa + "\t" + afterComa;
        }
      }
      StringTokenizer st = new StringTokenizer(comand, "\t");

      Vector tokens = new Vector();
      while (st.hasMoreTokens()) {
        tokens.add(st.nextToken());
      }
      String cmd = (String)tokens.elementAt(0);
      String str = "";
      // An mc or dc line with a token count other than 3 or an unquoted jar name keeps the key "".
      // That key does not end in .jar and matches no file command, so its lines only advance the
      // bar.
      if (cmd.equalsIgnoreCase(MODIFY_CLASS)) {
          if (tokens.size() == 3) {
            String jarName = (String)tokens.elementAt(1);
            // obviar tars extras
            if (jarName.charAt(0) == '\"' && jarName.charAt(jarName.length()-1) == '\"')
              str = jarName.substring(1, jarName.length()-1);
          }
      }
      else {
        if (cmd.equalsIgnoreCase(DELETE_CLASS)) {
            if (tokens.size() == 3) {
              String jarName = (String)tokens.elementAt(1);
              // obviar tars extras
              if (jarName.charAt(0) == '\"' && jarName.charAt(jarName.length()-1) == '\"')
                str = jarName.substring(1, jarName.length()-1);
            }
        }
        else // Obviar cantidad de parametros
          str = comand;
      }
      
      Vector tmp = (Vector)t.get(str);
      if (tmp == null) {
        tmp = new Vector();
        t.put(str, tmp);
        // order records first-appearance indices. Since ind grows only for new keys, the indices
        // run from 0 to t.size()-1 with no gaps, so keysArray below is filled completely.
        order.put(str, ind);
        ind = new Integer(ind.intValue() + 1);
      }
      tmp.add(tokens);
      // Counts every accepted line, duplicates included. This is the total handed to the progress
      // dialog.
      ++COUNT_LINES;
    }

    // Ordeno las claves segun su orden de aparicion en el archivo
    String[] keysArray = new String[t.size()];

    Enumeration k = t.keys();
    while (k.hasMoreElements()) {
      String key = (String)k.nextElement();
      Integer i = (Integer)order.get(key);
      keysArray[i.intValue()] = key;
    }

    Vector vkeys = new Vector();
    for (int i = 0; i < keysArray.length; i++)
      vkeys.add(keysArray[i]);
   
    if (!_NO_DIALOG)
      initDlg(COUNT_LINES);
    
    k = vkeys.elements();
    while (k.hasMoreElements()) {
      Updater updater = new Updater();
      String key = (String)k.nextElement();

      // Only the first tokens of a non-jar group are executed, because a non-jar key is the whole
      // line and every member is identical.
      if (key.endsWith(".jar")) { // Reemplazo el contenido del .jar -> Crear archivo nuevo con las clases actualizadas
        updater.changeClass(key, (Vector)t.get(key));
      }
      else {
        Vector tokens = (Vector)((Vector)t.get(key)).elementAt(0);
        String command = (String)tokens.elementAt(0);
        if (command.equalsIgnoreCase(MODIFY_FILE)) {
          if (tokens.size() == 4) {
            String url   = (String)tokens.elementAt(1); // path
            String st1 = (String)tokens.elementAt(2); // old
            String st2 = (String)tokens.elementAt(3); // by new
            
            // obviar tags extras
            if (st1.charAt(0) == '\"' && st1.charAt(st1.length()-1) == '\"' &&
                st2.charAt(0) == '\"' && st2.charAt(st2.length()-1) == '\"' &&
                url.charAt(0) == '\"' && url.charAt(url.length()-1) == '\"') {
              url = url.substring(1, url.length()-1);
              st1 = st1.substring(1, st1.length()-1);
              st2 = st2.substring(1, st2.length()-1);
              // Only mf expands %home and %prop. Paths for the other commands are used as written.
              updater.changeSubstring(updater.changeString(url),
                                      updater.changeString(st1),
                                      updater.changeString(st2));
            }
          }
        }
        else {
          if (command.equalsIgnoreCase(DELETE_FILE)) {
            if (tokens.size() == 2) {
              String url = (String)tokens.elementAt(1);
              // obviar tars extras
              if (url.charAt(0) == '\"' && url.charAt(url.length()-1) == '\"') {
                url = url.substring(1, url.length()-1);
                updater.delete(url);
              }
            }
          }
          else 
            if (command.equalsIgnoreCase(COPY_FILE)) {
              if (tokens.size() == 3) {
                String st1 = (String)tokens.elementAt(1); // orig
                String st2 = (String)tokens.elementAt(2); // dest
                
                // obviar tars extras
                if (st1.charAt(0) == '\"' && st1.charAt(st1.length()-1) == '\"' &&
                    st2.charAt(0) == '\"' && st2.charAt(st2.length()-1) == '\"') {
                  st1 = st1.substring(1, st1.length()-1);
                  st2 = st2.substring(1, st2.length()-1);
                  updater.copy(st1, st2);
                }
              }
            }
          else 
            if (command.equalsIgnoreCase(MOVE_FILE)) {
              if (tokens.size() == 3) {
                String st1 = (String)tokens.elementAt(1); // orig
                String st2 = (String)tokens.elementAt(2); // dest
                
                // obviar tars extras
                if (st1.charAt(0) == '\"' && st1.charAt(st1.length()-1) == '\"' &&
                    st2.charAt(0) == '\"' && st2.charAt(st2.length()-1) == '\"') {
                  st1 = st1.substring(1, st1.length()-1);
                  st2 = st2.substring(1, st2.length()-1);
                  // The source is deleted only after a complete copy, so a failed move leaves the
                  // original in place.
                  if (updater.copy(st1, st2)) { // Solo se elimina el original si fue copiado
                    try {
                      updater.delete(st1);
                    } catch (Exception e) {}
                  }
                }
              }
            }
          else
            if (command.equalsIgnoreCase(SPECIAL_REPLACE)) {
              if (tokens.size() == 4) {
                String st1 = (String)tokens.elementAt(1); // path
                String st2 = (String)tokens.elementAt(2); // token
                String st3 = (String)tokens.elementAt(3); // relPath
                
                // obviar tars extras
                if (st1.charAt(0) == '\"' && st1.charAt(st1.length()-1) == '\"' &&
                    st2.charAt(0) == '\"' && st2.charAt(st2.length()-1) == '\"' &&
                    st3.charAt(0) == '\"' && st3.charAt(st3.length()-1) == '\"') {
                  st1 = st1.substring(1, st1.length()-1);
                  st2 = st2.substring(1, st2.length()-1);
                  st3 = st3.substring(1, st3.length()-1);
                  updater.specialReplace(st1, st2, st3);
                }
              }
            }
          else
            if (command.equalsIgnoreCase(RUN_APLICATION)) {
              if (tokens.size() == 2) {
                String st1 = (String)tokens.elementAt(1); // path
                // obviar tars extras
                if (st1.charAt(0) == '\"' && st1.charAt(st1.length()-1) == '\"') {
                  st1 = st1.substring(1, st1.length()-1);
                  updater.runAplication(st1);
                }
              }
            }
        }
        if (!_NO_DIALOG)
          _uDlg.setBar(); // se avanza la barra de progreso
      }
    }
    
    if (!_NO_DIALOG)
      _uDlg.setFinished();
  }
  
  /** Devuelve la ruta donde se encuentra el archivo de properties */
  public static String getPropertiesFile() {
    // _found is static. Once the file has been located, the same path is returned without
    // searching again.
    if (!_found)
      PROPERTIES_FILE_PATH = findProperties();
    return PROPERTIES_FILE_PATH;
  }
  
  /** Busca la ruta donde se encuentra el archivo de properties */
  public static String findProperties() {
    // The filter lets directories through so the search can recurse. Among files, only .app and
    // .properties names are listed.
    _filterApp = new FileFilter() {
      public boolean accept(File file) {
        if (file.isDirectory())
          return true;
        
        if (file.getName().endsWith(".app") ||
            file.getName().endsWith(".properties"))
          return true;
        return false;
      }
        
      public String getDescription() {
        return "Java Files (*.java)";
      }
    };
      
    String dir = System.getProperty("user.dir");
    File rootDir = new File(dir);
    findFile(rootDir);
    if (_found)
      return PROPERTIES_FILE_PATH;
    else
      return null;
  }
    
  /**
   * This is a depth-first search from the given directory. After _found is set, calls into further
   * subdirectories return at once.
   */
  public static void findFile(File root) {
    if (!_found) {
      File[] files = root.listFiles(_filterApp);
      if (files == null) // directorio no legible
        return;
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          findFile(files[i]);
        }
        else {
          if (files[i].getName().equals(PROPERTIES_FILE)) {
            _found = true;
            PROPERTIES_FILE_PATH = files[i].getAbsolutePath(); // Path absoluto del archivo de properties
          }
        }
      }
    }
  }
  
  /**
   * Must run before any _uDlg call when the dialog is enabled. amountLines is the total number of
   * progress steps.
   */
  public static void initDlg(int amountLines) {
    _uDlg = new UpdaterDlg(amountLines);
  }
}
