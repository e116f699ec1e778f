#version 150

@COMMON@

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    // The header marks of a window map are never shown as colour.
    int id = windowId(color.rgb);
    if (color.a < 0.1 || id == WINDOW_MARK0 || id == WINDOW_MARK1) discard;
    fragColor = color;
}
