/*
 * Replaces GLES20 under Robolectric so a test can make shader compiles and program links pass or
 * fail, then read back the blend factors set and what was deleted. A test sets compiles and links
 * before the code under test runs, then checks deleted and blend. The fields are static, so they
 * keep their values from one test to the next unless reset.
 */
package com.alrovo.minimalitos;

import android.opengl.GLES20;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/** GLES20 whose compile and link results a test sets, recording the deletes. */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    static boolean compiles = true;
    static boolean links = true;
    static final List<String> deleted = new ArrayList<>();
    static int[] blend;

    @Implementation
    protected static void glBlendFunc(int sfactor, int dfactor) {
        blend = new int[] {sfactor, dfactor};
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // Every pname gets this answer, so a status query reads 1 or 0 from compiles.
        params[offset] = compiles ? 1 : 0;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = links ? 1 : 0;
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return "bad shader";
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return "bad link";
    }

    @Implementation
    protected static void glDeleteShader(int shader) {
        deleted.add("shader " + shader);
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        deleted.add("program " + program);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        // Only textures[offset] is recorded, whatever n is.
        deleted.add("texture " + textures[offset]);
    }
}
