// Build step (run by build/prepare.sh with ASM on the class path): rewrites a jar built on the old
// support library to the AndroidX classes this build ships. Usage: java -cp asm:asm-commons Jetify.java in.jar out.jar
import java.io.FileOutputStream;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

public class Jetify {
    // old class (and its nested classes) -> AndroidX class; a name ending in '/' maps a whole package
    static final Map<String, String> MAP = Map.of(
            "android/support/annotation/", "androidx/annotation/",
            "android/support/v4/view/GravityCompat", "androidx/core/view/GravityCompat",
            "android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat",
            "android/support/v4/widget/ViewDragHelper", "androidx/customview/widget/ViewDragHelper",
            "android/support/v4/widget/CursorAdapter", "androidx/cursoradapter/widget/CursorAdapter",
            "android/support/v4/widget/SimpleCursorAdapter", "androidx/cursoradapter/widget/SimpleCursorAdapter",
            "android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView");

    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (Map.Entry<String, String> e : MAP.entrySet()) {
                    String old = e.getKey();
                    if (name.equals(old) || name.startsWith(old.endsWith("/") ? old : old + "$")) {
                        return e.getValue() + name.substring(old.length());
                    }
                }
                return name;
            }
        };
        try (JarFile in = new JarFile(args[0]); JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1]))) {
            for (JarEntry entry : java.util.Collections.list(in.entries())) {
                if (entry.isDirectory()) continue;
                byte[] bytes = in.getInputStream(entry).readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                out.putNextEntry(new JarEntry(entry.getName()));
                out.write(bytes);
                out.closeEntry();
            }
        }
    }
}
