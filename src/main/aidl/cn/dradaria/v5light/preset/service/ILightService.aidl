package cn.dradaria.v5light.preset.service;

import cn.dradaria.v5light.preset.service.ILightServiceListener;

interface ILightService {
    void openLight();
    void closeLight();
    void openSOSLight();
    void closeSOSLight();
    void registerLightServiceListener(ILightServiceListener l);
    void unRegisterLightServiceListener(ILightServiceListener l);
    boolean isLightOn();
    boolean isPerssionsOk();
}
