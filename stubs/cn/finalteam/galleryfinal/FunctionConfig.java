// Stand-in for GalleryFinal's FunctionConfig: the stand-in neither crops, rotates nor edits, so the options are accepted only.
package cn.finalteam.galleryfinal;

public class FunctionConfig {
    public static class Builder {
        public Builder setEnableCamera(boolean b) { return this; }

        public Builder setEnableCrop(boolean b) { return this; }

        public Builder setCropHeight(int h) { return this; }

        public Builder setCropWidth(int w) { return this; }

        public Builder setEnableRotate(boolean b) { return this; }

        public Builder setEnableEdit(boolean b) { return this; }

        public Builder setForceCrop(boolean b) { return this; }

        public Builder setCropSquare(boolean b) { return this; }

        public FunctionConfig build() { return new FunctionConfig(); }
    }
}
