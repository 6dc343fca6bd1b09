/*
 * Holds the fields sent to edit one QR strategy record: a limitation value, auto-create and
 * auto-QR switches, name patterns, a preferred public or private group, an image and a list of
 * admin WeChat ids. Callers fill it through the setters and then call validate, which checks only
 * that id is set. equals and hashCode compare all thirteen fields by value, in the same order, so
 * two requests match only when every field matches. toString prints every field.
 */
package com.ixtavan.umgzh.dal.request;

import java.util.List;

import lombok.Data;

@Data
public class EditQrStrategyListRequest implements ValidateRequest {
    /**
     * The only field validate requires; every other field may stay null.
     */
    private Integer id;
    private Integer limitation;
    private Boolean autoCreate;
    private Boolean autoQRCode;
    /**
     * Order matters for equals, because List equality compares elements position by position.
     */
    private List<String> namePartterns;
    /**
     * Starts false rather than null, but setRobotAdmin(null) still stores null, so readers should
     * not assume the value is non-null.
     */
    private Boolean robotAdmin = false;
    //公开群参数
    private String preferenceGroupId;
    /**
     * Defaults to false like robotAdmin. The accessors keep the is prefix in their names, as
     * getIsOpenGroups and setIsOpenGroups.
     */
    private Boolean isOpenGroups = false;
    //私有群
    private String preferenceGroup;
    /**
     * Defaults to false, and is nullable through its setter in the same way as the other Boolean
     * flags.
     */
    private Boolean isUserDefine = false;

    private String imgUrl;
    private String imgName;
    /**
     * The setter stores the caller's list reference, so later changes to that list show through
     * this request.
     */
    private List<String> adminWechatIdList;

    public Integer getId() {
        return id;
    }

    public Integer getLimitation() {
        return limitation;
    }

    public Boolean getAutoCreate() {
        return autoCreate;
    }

    public Boolean getAutoQRCode() {
        return autoQRCode;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller can change the contents held by this
     * request.
     */
    public List<String> getNamePartterns() {
        return namePartterns;
    }

    public Boolean getRobotAdmin() {
        return robotAdmin;
    }

    public String getPreferenceGroupId() {
        return preferenceGroupId;
    }

    public Boolean getIsOpenGroups() {
        return isOpenGroups;
    }

    public String getPreferenceGroup() {
        return preferenceGroup;
    }

    public Boolean getIsUserDefine() {
        return isUserDefine;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getImgName() {
        return imgName;
    }

    public List<String> getAdminWechatIdList() {
        return adminWechatIdList;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLimitation(Integer limitation) {
        this.limitation = limitation;
    }

    public void setAutoCreate(Boolean autoCreate) {
        this.autoCreate = autoCreate;
    }

    public void setAutoQRCode(Boolean autoQRCode) {
        this.autoQRCode = autoQRCode;
    }

    public void setNamePartterns(List<String> namePartterns) {
        this.namePartterns = namePartterns;
    }

    public void setRobotAdmin(Boolean robotAdmin) {
        this.robotAdmin = robotAdmin;
    }

    public void setPreferenceGroupId(String preferenceGroupId) {
        this.preferenceGroupId = preferenceGroupId;
    }

    public void setIsOpenGroups(Boolean isOpenGroups) {
        this.isOpenGroups = isOpenGroups;
    }

    public void setPreferenceGroup(String preferenceGroup) {
        this.preferenceGroup = preferenceGroup;
    }

    public void setIsUserDefine(Boolean isUserDefine) {
        this.isUserDefine = isUserDefine;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }

    public void setAdminWechatIdList(List<String> adminWechatIdList) {
        this.adminWechatIdList = adminWechatIdList;
    }

    @Override
    public boolean validate() {
        if (id == null) {
            return false;
        }
        return true;
    }

    /**
     * Used by equals on the other object, so a subclass that narrows canEqual can refuse equality.
     * This keeps equality symmetric across the class hierarchy.
     */
    protected boolean canEqual(Object other) {
        return other instanceof EditQrStrategyListRequest;
    }

    /**
     * Folds each field in declaration order as result = result * 59 + fieldHash, using 43 for
     * null. For example, with only id = 1 set, the first step gives 1*59+1 = 60. Each later null
     * field then multiplies by 59 and adds 43, and int overflow simply wraps.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        Object $limitation = this.getLimitation();
        result = result * PRIME + ($limitation == null ? 43 : $limitation.hashCode());
        Object $autoCreate = this.getAutoCreate();
        result = result * PRIME + ($autoCreate == null ? 43 : $autoCreate.hashCode());
        Object $autoQRCode = this.getAutoQRCode();
        result = result * PRIME + ($autoQRCode == null ? 43 : $autoQRCode.hashCode());
        Object $namePartterns = this.getNamePartterns();
        result = result * PRIME + ($namePartterns == null ? 43 : $namePartterns.hashCode());
        Object $robotAdmin = this.getRobotAdmin();
        result = result * PRIME + ($robotAdmin == null ? 43 : $robotAdmin.hashCode());
        Object $preferenceGroupId = this.getPreferenceGroupId();
        result = result * PRIME + ($preferenceGroupId == null ? 43 : $preferenceGroupId.hashCode());
        Object $isOpenGroups = this.getIsOpenGroups();
        result = result * PRIME + ($isOpenGroups == null ? 43 : $isOpenGroups.hashCode());
        Object $preferenceGroup = this.getPreferenceGroup();
        result = result * PRIME + ($preferenceGroup == null ? 43 : $preferenceGroup.hashCode());
        Object $isUserDefine = this.getIsUserDefine();
        result = result * PRIME + ($isUserDefine == null ? 43 : $isUserDefine.hashCode());
        Object $imgUrl = this.getImgUrl();
        result = result * PRIME + ($imgUrl == null ? 43 : $imgUrl.hashCode());
        Object $imgName = this.getImgName();
        result = result * PRIME + ($imgName == null ? 43 : $imgName.hashCode());
        Object $adminWechatIdList = this.getAdminWechatIdList();
        result = result * PRIME + ($adminWechatIdList == null ? 43 : $adminWechatIdList.hashCode());
        return result;
    }

    public boolean equals(Object o) {
        // Checks identity first, then type, then canEqual from the other side. After that it
        // compares each field with a null-aware equals, in the same order as hashCode, so equal
        // requests always hash equally.
        if (o == this) return true;
        if (!(o instanceof EditQrStrategyListRequest)) return false;
        EditQrStrategyListRequest other = (EditQrStrategyListRequest) o;
        // Asked of the other object, so that a subclass overriding canEqual can reject equality
        // even when the instanceof check above passes.
        if (!other.canEqual(this)) return false;
        Object this$id = this.getId();
        Object other$id = other.getId();
        // The null check first avoids calling equals on a null field. Two nulls count as equal,
        // and a null against a value does not.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        Object this$limitation = this.getLimitation();
        Object other$limitation = other.getLimitation();
        if (this$limitation == null ? other$limitation != null : !this$limitation.equals(other$limitation))
            return false;
        Object this$autoCreate = this.getAutoCreate();
        Object other$autoCreate = other.getAutoCreate();
        if (this$autoCreate == null ? other$autoCreate != null : !this$autoCreate.equals(other$autoCreate))
            return false;
        Object this$autoQRCode = this.getAutoQRCode();
        Object other$autoQRCode = other.getAutoQRCode();
        if (this$autoQRCode == null ? other$autoQRCode != null : !this$autoQRCode.equals(other$autoQRCode))
            return false;
        Object this$namePartterns = this.getNamePartterns();
        Object other$namePartterns = other.getNamePartterns();
        if (this$namePartterns == null ? other$namePartterns != null : !this$namePartterns.equals(other$namePartterns))
            return false;
        Object this$robotAdmin = this.getRobotAdmin();
        Object other$robotAdmin = other.getRobotAdmin();
        if (this$robotAdmin == null ? other$robotAdmin != null : !this$robotAdmin.equals(other$robotAdmin))
            return false;
        Object this$preferenceGroupId = this.getPreferenceGroupId();
        Object other$preferenceGroupId = other.getPreferenceGroupId();
        if (this$preferenceGroupId == null ? other$preferenceGroupId != null : !this$preferenceGroupId.equals(other$preferenceGroupId))
            return false;
        Object this$isOpenGroups = this.getIsOpenGroups();
        Object other$isOpenGroups = other.getIsOpenGroups();
        if (this$isOpenGroups == null ? other$isOpenGroups != null : !this$isOpenGroups.equals(other$isOpenGroups))
            return false;
        Object this$preferenceGroup = this.getPreferenceGroup();
        Object other$preferenceGroup = other.getPreferenceGroup();
        if (this$preferenceGroup == null ? other$preferenceGroup != null : !this$preferenceGroup.equals(other$preferenceGroup))
            return false;
        Object this$isUserDefine = this.getIsUserDefine();
        Object other$isUserDefine = other.getIsUserDefine();
        if (this$isUserDefine == null ? other$isUserDefine != null : !this$isUserDefine.equals(other$isUserDefine))
            return false;
        Object this$imgUrl = this.getImgUrl();
        Object other$imgUrl = other.getImgUrl();
        if (this$imgUrl == null ? other$imgUrl != null : !this$imgUrl.equals(other$imgUrl)) return false;
        Object this$imgName = this.getImgName();
        Object other$imgName = other.getImgName();
        if (this$imgName == null ? other$imgName != null : !this$imgName.equals(other$imgName)) return false;
        Object this$adminWechatIdList = this.getAdminWechatIdList();
        Object other$adminWechatIdList = other.getAdminWechatIdList();
        if (this$adminWechatIdList == null ? other$adminWechatIdList != null : !this$adminWechatIdList.equals(other$adminWechatIdList))
            return false;
        return true;
    }

    public String toString() {
        // Lists every field in declaration order. List fields print through List.toString, and
        // null fields print as the text null.
        return "EditQrStrategyListRequest(id=" + this.getId() + ", limitation=" + this.getLimitation() + ", autoCreate=" + this.getAutoCreate() + ", autoQRCode=" + this.getAutoQRCode() + ", namePartterns=" + this.getNamePartterns() + ", robotAdmin=" + this.getRobotAdmin() + ", preferenceGroupId=" + this.getPreferenceGroupId() + ", isOpenGroups=" + this.getIsOpenGroups() + ", preferenceGroup=" + this.getPreferenceGroup() + ", isUserDefine=" + this.getIsUserDefine() + ", imgUrl=" + this.getImgUrl() + ", imgName=" + this.getImgName() + ", adminWechatIdList=" + this.getAdminWechatIdList() + ")";
    }
}
