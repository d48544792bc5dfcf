// Stand-in for GalleryFinal's ThemeConfig: the stand-in shows no screen, so the colour is accepted only.
package cn.finalteam.galleryfinal;

public class ThemeConfig {
    public static class Builder {
        public Builder setTitleBarBgColor(int color) { return this; }

        public ThemeConfig build() { return new ThemeConfig(); }
    }
}
