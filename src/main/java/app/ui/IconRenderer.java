/*
 * Builds and draws a spinning 3D rounded-square tile with OpenGL ES 2.0. onSurfaceCreated compiles
 * a lit shader, draws two drawables into a mipmapped texture, and builds one interleaved vertex
 * buffer holding a front cap, a back cap and a rim. onSurfaceChanged sets the projection and
 * camera matrices. onDrawFrame rebuilds the model rotation from the view's spinX, spinY and spinZ
 * angles on every frame, then draws. Each vertex is 9 floats (position, normal, uv, side flag),
 * and bindAttribute points each shader attribute at its float offset in that shared buffer.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.echo.client.Icon3DView;
import com.echo.client.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class IconRenderer implements GLSurfaceView.Renderer {

    /**
     * Source of the three spin angles, read fresh on every frame; the renderer never writes them.
     */
    public final com.echo.client.Icon3DView view;
    public final Context context;
    /**
     * Projection and view are set only on surface change; model, viewModel and mvp are recomputed
     * on every frame.
     */
    public final float[] projectionMatrix = new float[16];
    public final float[] viewMatrix = new float[16];
    public final float[] modelMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];
    public final float[] viewModelMatrix = new float[16];
    public int program;
    public int texture;
    /**
     * Number of 9-float vertices: 18 per outline segment, so 44 segments give 792.
     */
    public int vertexCount;
    /**
     * Null until onSurfaceCreated runs; bindAttribute throws if a frame is drawn first.
     */
    public FloatBuffer vertices;

    public IconRenderer(com.echo.client.Icon3DView iconView, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.view = iconView;
        this.context = context;
    }

    @Override
    public final void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0.101960786f, 0.101960786f, 0.18039216f, 1.0f);
        GLES20.glEnable(2929);
        int programId = GLES20.glCreateProgram();
        int vertexShader = GLES20.glCreateShader(35633);
        // Normals are turned by the upper 3x3 of uModel alone, which holds because the model
        // matrix only ever holds rotations. The world position goes on to the fragment stage for
        // the view and light vectors.
        GLES20.glShaderSource(vertexShader, "\n            uniform mat4 uMvp;\n            uniform mat4 uModel;\n            attribute vec3 aPos;\n            attribute vec3 aNormal;\n            attribute vec2 aUv;\n            attribute float aSide;\n            varying vec3 vNormal;\n            varying vec3 vWorld;\n            varying vec2 vUv;\n            varying float vSide;\n            void main() {\n                vNormal = mat3(uModel) * aNormal;  // rotation only: no scaling to undo\n                vWorld = (uModel * vec4(aPos, 1.0)).xyz;\n                vUv = aUv;\n                vSide = aSide;\n                gl_Position = uMvp * vec4(aPos, 1.0);\n            }\n        ");
        GLES20.glCompileShader(vertexShader);
        GLES20.glAttachShader(programId, vertexShader);
        int fragmentShader = GLES20.glCreateShader(35632);
        // The side flag picks the colour: below 0.5 (caps) samples the texture, otherwise the rim
        // blends from orange at vUv.y 0 (front edge) to red at 1 (back edge). Diffuse stays
        // between 0.45 and 1.0, so faces turned from the light never go black. Two specular lobes
        // (sharp 90, broad 12) plus a fresnel term brighten grazing angles. The eye point (0, 0,
        // 7.2) must match the camera set in onSurfaceChanged.
        GLES20.glShaderSource(fragmentShader, "\n            precision mediump float;\n            uniform sampler2D uTex;\n            varying vec3 vNormal;\n            varying vec3 vWorld;\n            varying vec2 vUv;\n            varying float vSide;\n            void main() {\n                vec3 n = normalize(vNormal);\n                vec3 v = normalize(vec3(0.0, 0.0, 7.2) - vWorld);\n                vec3 l = normalize(vec3(-2.6, 3.2, 4.5) - vWorld);\n                vec3 h = normalize(l + v);\n                vec3 base = vSide < 0.5\n                    ? texture2D(uTex, vUv).rgb\n                    : mix(vec3(0.93, 0.47, 0.18), vec3(0.62, 0.17, 0.10), vUv.y);  // rim: orange to deep red\n                float diffuse = 0.45 + 0.55 * max(dot(n, l), 0.0);\n                float ndh = max(dot(n, h), 0.0);\n                float specular = pow(ndh, 90.0) * 0.9 + pow(ndh, 12.0) * 0.18;\n                float fresnel = pow(1.0 - max(dot(n, v), 0.0), 3.0) * 0.35;\n                gl_FragColor = vec4(base * diffuse + vec3(specular + fresnel), 1.0);\n            }\n        ");
        GLES20.glCompileShader(fragmentShader);
        GLES20.glAttachShader(programId, fragmentShader);
        GLES20.glLinkProgram(programId);
        this.program = programId;
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
        Canvas canvas = new Canvas(bitmap);
        // Drawn in array order, so the second drawable is painted over the first.
        for (int drawableRes : new int[]{R.drawable.icon_art_front, R.drawable.icon_art_middle}) {
            Drawable drawable = this.context.getDrawable(drawableRes);
            Intrinsics.checkNotNull(drawable);
            // A 768-pixel square centred on the 512-pixel canvas (256 ± 384), so each drawable is
            // scaled 1.5x and its outer band is cropped away.
            drawable.setBounds(-128, -128, 640, 640);
            drawable.draw(canvas);
        }
        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(3553, textureIds[0]);
        GLES20.glTexParameteri(3553, 10241, 9987);
        GLES20.glTexParameteri(3553, 10240, 9729);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        // Uploads level 0 from the bitmap; the mipmap chain is then built from that level.
        GLUtils.texImage2D(3553, 0, bitmap, 0);
        GLES20.glGenerateMipmap(3553);
        // texImage2D has already copied the pixels into the texture, so the bitmap can be
        // released.
        bitmap.recycle();
        this.texture = textureIds[0];
        // Rounded-square outline: a quarter-circle arc around each corner centre
        ArrayList outline = new ArrayList();
        // Corner centres sit at ±0.58 and the arc radius is 0.42, so the outline reaches exactly
        // ±1.0 on each axis (0.58 + 0.42).
        float[][] corners = {new float[]{0.58000004f, 0.58000004f}, new float[]{-0.58000004f, 0.58000004f}, new float[]{-0.58000004f, -0.58000004f}, new float[]{0.58000004f, -0.58000004f}};
        for (int cornerIndex = 0; cornerIndex < 4; ++cornerIndex) {
            float[] corner = corners[cornerIndex];
            // Steps 0 to 10 cover 0° to 90° inclusive in 9° steps, so the end of one arc and the
            // start of the next share an angle. For example, corner 0 step 10 gives (0.58, 1.0)
            // and corner 1 step 0 gives (-0.58, 1.0), which leaves a straight top edge between
            // them.
            for (int step = 0; step < 11; ++step) {
                double radians = Math.toRadians((cornerIndex * 90.0d) + ((step * 90.0d) / 10));
                float cos = (float) Math.cos(radians);
                float sin = (float) Math.sin(radians);
                arrayListAddPoint(outline, corner, cos, sin);
            }
        }
        // Front cap, back cap and rim quads; each vertex is position, normal, uv and side flag
        ArrayList vertexData = new ArrayList();
        // 4 corners × 11 points = 44 outline points.
        int size = outline.size();
        int index = 0;
        while (index < size) {
            Object currentPoint = outline.get(index);
            Intrinsics.checkNotNullExpressionValue(currentPoint, "get(...)");
            float[] current = (float[]) currentPoint;
            // The modulo joins the last point back to the first, closing the loop.
            Object nextPoint = outline.get((index + 1) % size);
            Intrinsics.checkNotNullExpressionValue(nextPoint, "get(...)");
            float[] next = (float[]) nextPoint;
            // Front cap fan triangle: centre, current and next at z = +0.13 facing +z. UVs map x
            // from [-1, 1] to u in [0, 1] and flip y, e.g. (1.0, 0.0) → (1.0, 0.5).
            addVertex(vertexData, 0.0f, 0.0f, 0.13f, 0.0f, 0.0f, 1.0f, 0.5f, 0.5f, 0.0f);
            float frontX1 = current[0];
            float frontY1 = current[1];
            addVertex(vertexData, frontX1, frontY1, 0.13f, 0.0f, 0.0f, 1.0f, (frontX1 + 1.0f) / 2, (1.0f - frontY1) / 2, 0.0f);
            float frontX2 = next[0];
            float frontY2 = next[1];
            addVertex(vertexData, frontX2, frontY2, 0.13f, 0.0f, 0.0f, 1.0f, (frontX2 + 1.0f) / 2, (1.0f - frontY2) / 2, 0.0f);
            // Back cap lists next before current, reversing the winding to face -z. It mirrors u
            // as (1 - x)/2 so the art reads the right way round from behind.
            addVertex(vertexData, 0.0f, 0.0f, -0.13f, 0.0f, 0.0f, -1.0f, 0.5f, 0.5f, 0.0f);
            float backX2 = next[0];
            float backY2 = next[1];
            addVertex(vertexData, backX2, backY2, -0.13f, 0.0f, 0.0f, -1.0f, (1.0f - backX2) / 2, (1.0f - backY2) / 2, 0.0f);
            float backX1 = current[0];
            float backY1 = current[1];
            addVertex(vertexData, backX1, backY1, -0.13f, 0.0f, 0.0f, -1.0f, (1.0f - backX1) / 2, (1.0f - backY1) / 2, 0.0f);
            // Rim quad as two triangles. u runs along the perimeter as index/size, v is 0 at the
            // front and 1 at the back, the normal is the point's outward (cos, sin) with z 0, and
            // side 1 selects the rim gradient.
            float count = size;
            float startU = index / count;
            float endU = (index + 1) / count;
            addVertex(vertexData, current[0], current[1], 0.13f, current[2], current[3], 0.0f, startU, 0.0f, 1.0f);
            addVertex(vertexData, current[0], current[1], -0.13f, current[2], current[3], 0.0f, startU, 1.0f, 1.0f);
            addVertex(vertexData, next[0], next[1], -0.13f, next[2], next[3], 0.0f, endU, 1.0f, 1.0f);
            addVertex(vertexData, current[0], current[1], 0.13f, current[2], current[3], 0.0f, startU, 0.0f, 1.0f);
            addVertex(vertexData, next[0], next[1], -0.13f, next[2], next[3], 0.0f, endU, 1.0f, 1.0f);
            addVertex(vertexData, next[0], next[1], 0.13f, next[2], next[3], 0.0f, endU, 0.0f, 1.0f);
            ++index;
        }
        this.vertexCount = vertexData.size() / 9;
        // 4 bytes per float in native byte order, as glVertexAttribPointer reads the direct buffer
        // as raw memory.
        FloatBuffer buffer = ByteBuffer.allocateDirect(vertexData.size() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        float[] values = new float[vertexData.size()];
        int position = 0;
        Iterator iterator = vertexData.iterator();
        while (iterator.hasNext()) {
            values[position] = ((Number) iterator.next()).floatValue();
            position++;
        }
        buffer.put(values);
        // Rewound here, but bindAttribute moves the position again for each attribute.
        buffer.position(0);
        this.vertices = buffer;
    }

    /**
     * Stores x, y and the unit outward direction (cos, sin), which the rim later uses as its
     * normal.
     */
    private static void arrayListAddPoint(ArrayList outline, float[] corner, float cos, float sin) {
        outline.add(new float[]{(cos * 0.42f) + corner[0], (0.42f * sin) + corner[1], cos, sin});
    }

    @Override
    public final void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // 24° vertical field of view and depth range 1 to 20. The camera sits 7.2 units from the
        // tile, which stays inside that range.
        Matrix.perspectiveM(this.projectionMatrix, 0, 24.0f, (float) width / height, 1.0f, 20.0f);
        Matrix.setLookAtM(this.viewMatrix, 0, 0.0f, 0.0f, 7.2f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
    }

    @Override
    public final void onDrawFrame(GL10 unused) {
        GLES20.glClear(16640);
        // rotateM post-multiplies, so the model matrix is Rz·Ry·Rx: a vertex is turned about X
        // first, then Y, then Z.
        Matrix.setIdentityM(this.modelMatrix, 0);
        Matrix.rotateM(this.modelMatrix, 0, this.view.spinZ, 0.0f, 0.0f, 1.0f);
        Matrix.rotateM(this.modelMatrix, 0, this.view.spinY, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(this.modelMatrix, 0, this.view.spinX, 1.0f, 0.0f, 0.0f);
        // mvp = projection × view × model, in that multiplication order.
        Matrix.multiplyMM(this.viewModelMatrix, 0, this.viewMatrix, 0, this.modelMatrix, 0);
        Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.viewModelMatrix, 0);
        GLES20.glUseProgram(this.program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.program, "uMvp"), 1, false, this.mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.program, "uModel"), 1, false, this.modelMatrix, 0);
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(3553, this.texture);
        // The sampler reads texture unit 0.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.program, "uTex"), 0);
        // Float offsets 0, 3, 6 and 8 match the argument order in addVertex.
        bindAttribute(this, "aPos", 3, 0);
        bindAttribute(this, "aNormal", 3, 3);
        bindAttribute(this, "aUv", 2, 6);
        bindAttribute(this, "aSide", 1, 8);
        GLES20.glDrawArrays(4, 0, this.vertexCount);
    }

    /**
     * Moves the shared buffer to the attribute's float offset, then hands it to
     * glVertexAttribPointer, which starts reading at the buffer's current position. Stride 36
     * bytes = 9 floats × 4. The buffer is left at the last offset used. This runs on every frame
     * for each of the four attributes.
     */
    public static final void bindAttribute(IconRenderer renderer, String name, int size, int offset) {
        int programId = renderer.program;
        int glGetAttribLocation = GLES20.glGetAttribLocation(programId, name);
        FloatBuffer buffer = renderer.vertices;
        if (buffer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vertices");
            throw null;
        }
        buffer.position(offset);
        FloatBuffer positioned = renderer.vertices;
        if (positioned == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vertices");
            throw null;
        }
        GLES20.glVertexAttribPointer(glGetAttribLocation, size, 5126, false, 36, (Buffer) positioned);
        GLES20.glEnableVertexAttribArray(glGetAttribLocation);
    }

    /**
     * Appends 9 boxed floats in the order position, normal, uv, side; that order fixes the offsets
     * used in onDrawFrame.
     */
    public static final void addVertex(ArrayList<Float> arrayList, float x, float y, float z, float nx, float ny, float nz, float u, float v, float side) {
        arrayList.addAll(CollectionsKt.listOf(new Float[]{Float.valueOf(x), Float.valueOf(y), Float.valueOf(z), Float.valueOf(nx), Float.valueOf(ny), Float.valueOf(nz), Float.valueOf(u), Float.valueOf(v), Float.valueOf(side)}));
    }
}
