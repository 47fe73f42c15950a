precision mediump float;

uniform sampler2D textureUnit0;
uniform vec2 TexelSize;
uniform int Orientation;
uniform int BlurAmount;
uniform float BlurScale;
uniform float BlurStrength;

varying vec2 texCoord;

float gaussian(float x, float deviation) {
    return (1.0 / sqrt(2.0 * 3.14159 * deviation)) * exp(-((x * x) / (2.0 * deviation)));
}

void main() {
    float halfBlur = float(BlurAmount) * 0.5;
    float deviation = halfBlur * 0.35;
    deviation *= deviation;
    float strength = 1.0 - BlurStrength;
    vec2 step = Orientation == 0 ? vec2(TexelSize.x, 0.0) : vec2(0.0, TexelSize.y);
    vec4 color = vec4(0.0);
    for (int i = 0; i < 10; ++i) {
        if (i >= BlurAmount) break;
        float offset = float(i) - halfBlur;
        color += texture2D(textureUnit0, texCoord + offset * BlurScale * step) * gaussian(offset * strength, deviation);
    }
    gl_FragColor = clamp(color, 0.0, 1.0);
}
