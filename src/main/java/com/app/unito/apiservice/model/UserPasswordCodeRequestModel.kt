/*
 * Carries the fields of a user/password code request as nullable strings, set once through the
 * constructor and then read or changed through paired get and set methods. Nothing is validated or
 * derived: each getter returns exactly what the constructor or the latest matching setter stored,
 * including null.
 */
package com.app.unito.apiservice.model

/**
 * Arguments are positional, so callers must pass all ten values in this exact order. Swapping two
 * strings still compiles without error.
 */
class UserPasswordCodeRequestModel(action: String?, companyCode: String?, userAppDeviceUUID: String?, userAppType: String?, mySelf: String?, withLogo: String?, userName: String?, userPassword: String?, hubToken: String?, language: String?) {

    /**
     * The empty-string initializers never survive construction, because init runs after them and
     * overwrites each field with its argument.
     */
    private var Action: String? = ""

    private var CompanyCode: String? = ""

    private var UserAppDeviceUUID: String? = ""

    private var UserAppType: String? = ""

    private var MySelf: String? = ""

    private var WithLogo: String? = ""

    private var UserName: String? = ""

    private var UserPassword: String? = ""

    private var HubToken: String? = ""

    private var Language: String? = ""

    /**
     * Copies each argument unchanged, so a null argument leaves the field null, not empty.
     */
    init {
        this.Action = action
        this.CompanyCode = companyCode
        this.UserAppDeviceUUID = userAppDeviceUUID
        this.UserAppType = userAppType
        this.MySelf = mySelf
        this.WithLogo = withLogo
        this.UserName = userName
        this.UserPassword = userPassword
        this.HubToken = hubToken
        this.Language = language
    }

    fun getAction(): String? {
        return Action
    }

    fun setAction(action: String?) {
        this.Action = action
    }

    fun getCompanyCode(): String? {
        return CompanyCode
    }

    fun setCompanyCode(companyCode: String?) {
        this.CompanyCode = companyCode
    }

    fun getUserAppDeviceUUID(): String? {
        return UserAppDeviceUUID
    }

    fun setUserAppDeviceUUID(userAppDeviceUUID: String?) {
        this.UserAppDeviceUUID = userAppDeviceUUID
    }

    fun getUserAppType(): String? {
        return UserAppType
    }

    fun setUserAppType(userAppType: String?) {
        this.UserAppType = userAppType
    }

    fun getMySelf(): String? {
        return MySelf
    }

    fun setMySelf(mySelf: String?) {
        this.MySelf = mySelf
    }

    fun getWithLogo(): String? {
        return WithLogo
    }

    fun setWithLogo(withLogo: String?) {
        this.WithLogo = withLogo
    }

    fun getUserName(): String? {
        return UserName
    }

    fun setUserName(userName: String?) {
        this.UserName = userName
    }

    fun getUserPassword(): String? {
        return UserPassword
    }

    fun setUserPassword(userPassword: String?) {
        this.UserPassword = userPassword
    }


    fun getHubToken(): String? {
        return HubToken
    }

    fun setHubToken(hubToken: String?) {
        this.HubToken = hubToken
    }

    fun getLanguage(): String? {
        return Language
    }

    /**
     * Like every other setter here, this replaces the stored value with no check, so a later read
     * sees whatever was set last.
     */
    fun setLanguage(language: String?) {
        this.Language = language
    }
}
