package cn.dradaria.v5light.preset.service;

interface ILightServiceListener {
    void onLightOpen();
    void onLightClose();
    void onLightError();
    void onSOSLightChange(boolean isLightOn);
}
