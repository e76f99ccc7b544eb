/*
 * Form plugin for a mall floor editor. It rebuilds the read-only goods entry from the chosen
 * product-obtain scheme, lets the user pick a display style by clicking style images, and changes
 * must-input flags, image borders and labels to match that style. Binding first fills the goods
 * rows, then restores the selected border and must-input flags from the stored style. A click
 * writes the style into show_way, and propertyChanged reacts to changes of show_way or of the
 * scheme. On save, the style and scheme drive tips or a cancelled save, and then a blank picture
 * title is defaulted.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Image;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.pmm.business.model.mainpageconfig.CategoryGoods;
import kd.scm.pmm.business.model.mainpageconfig.ComponentType;
import kd.scm.pmm.business.model.mainpageconfig.MainPageConfig;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;
import kd.scm.pmm.business.service.PmmProductObtainService;

/**
 * 楼层构造前台表单插件
 */
public class PmmFloorEdit extends AbstractFormPlugin {
	/**
	 * 商品获取方案
	 */
	private static final String PRODUCT_OBTAIN = "product_obtain";

	/**
	 * Picture entry: getPictureCount counts rows with a non-blank picture, and propertyChanged
	 * trims it to one row for some styles.
	 */
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * 展现样式
	 */
	private static final String SHOW_WAY = "show_way";

	private static final String PICTURE = "picture";

	/**
	 * 图片标题
	 */
	private static final String PIC_TITLE = "pic_title";

	/**
	 * Goods entry: always deleted and recreated in full from the scheme's result, never edited row
	 * by row here.
	 */
	private static final String GOODSENTRY = "goodsentry";

	@Override
	public void beforeBindData(EventObject e) {
		// Goods rows are regenerated before binding so the view shows the scheme's current goods
		// rather than whatever rows were stored.
		super.beforeBindData(e);
		// 根据商品获取方案填充获取方案分录
		fillGoodsEntry();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Only runs when a style is stored; a floor with a blank show_way keeps the default
		// borders and must-input flags.
		if (StringUtils.isNotBlank(getModel().getValue(SHOW_WAY))) {
			// 修改展现样式选中样式
			changeShowWaySelectedStyle((String) getModel().getValue(SHOW_WAY));
			setFieldMustInput((String) getModel().getValue(SHOW_WAY));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each style value doubles as the key of an Image control; styles without a matching
		// control return null and get no listener.
		for (ComponentType componentType : ComponentType.values()) {
			// 注册楼层样式的点击事件
			Image image = this.getControl(componentType.getVal());
			if (image != null) {
				image.addClickListener(this);
			}
		}
	}

	/**
	 * 根据商品获取方案填充获取方案数量分录
	 *
	 */
	private void fillGoodsEntry() {

		// Null when no scheme is chosen; the else branch then just empties the goods entry.
		DynamicObject productObtainDyn = (DynamicObject) this.getModel().getValue(PRODUCT_OBTAIN);
		// 填充获取方案数量分录
		if (productObtainDyn != null) {
			PmmProductObtainService pmmProductObtainService = PmmBusinessServiceFactory
					.serviceOf(PmmProductObtainService.class);
			PmmProdObtain pmmProdObtain = new PmmProdObtain(productObtainDyn);

			ProductObtainResult productObtainResult = pmmProductObtainService.obtain(pmmProdObtain);
			// 根据获取方案的结果 将商品方案对应的商品放入获取方案数量分录中
			Map<Long, Map<String, Object>> goodsObjMap = productObtainResult.getGoodsObjMap();

			// Row index for the setter, advanced only when a row is written, so skipped goods
			// leave no gap in the indexes.
			int i = 0;
			TableValueSetter vs = new TableValueSetter();
			// 此处的获取方案分录要重新生成值
			this.getModel().deleteEntryData(GOODSENTRY);
			for (Map<String, Object> goodsInfoFromEs : goodsObjMap.values()) {

				// 自营商品查商城商品资料，其他平台查电商商品资料
				String platform = (String) goodsInfoFromEs.get("source");
				// Self-operated goods are loaded from pmm_prodmanage and others from
				// pbd_mallgoods; the entity name is stored in the row's source field.
				if (StringUtils.equals(EcPlatformEnum.ECPLATFORM_SELF.getVal(), platform)) {
					DynamicObject dynamicObject = BusinessDataServiceHelper
							.loadSingleFromCache(goodsInfoFromEs.get("goodsid"), "pmm_prodmanage");
					// A self-operated product with a blank name gets no row and does not advance
					// i.
					if (StringUtils.isBlank(dynamicObject.getString("name"))) {
						continue;
					}
					// Self-operated rows take the supplier from suppliername, while other
					// platforms use source_name.
					vs.set("goodssupplier", goodsInfoFromEs.get("suppliername"), i);// 供货方名称
					vs.set("source", "pmm_prodmanage", i);
					vs.set("goods", dynamicObject, i);// 商品信息
					vs.set("goods_id", goodsInfoFromEs.get("goodsid"), i);// 商品ID
				} else {
					vs.set("goodssupplier", goodsInfoFromEs.get("source_name"), i);// 供货方名称
					vs.set("source", "pbd_mallgoods", i);
					vs.set("goods",
							BusinessDataServiceHelper.loadSingleFromCache(goodsInfoFromEs.get("goodsid"), "pbd_mallgoods"),
							i);// 商品信息
					vs.set("goods_id", goodsInfoFromEs.get("goodsid"), i);// 商品ID
				}
				vs.set("unit", goodsInfoFromEs.get("unitname"), i);// 单位
				vs.set("thumbnail", goodsInfoFromEs.get("thumbnail"), i);// 图片
				vs.set("shopprice", goodsInfoFromEs.get("price"), i);// 价格
				vs.set("categoryname", goodsInfoFromEs.get("classname"), i);// 商品分类

				i++;
			}
			// All collected rows are created in one batch between beginInit and endInit, and the
			// grid is then refreshed explicitly.
			this.getModel().beginInit();
			((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("goodsentry", vs);
			this.getModel().endInit();
			this.getView().updateView("goodsentry");
		} else {
			this.getModel().deleteEntryData(GOODSENTRY);
			this.getView().updateView("goodsentry");
		}
	}

	/**
	 * 展现样式的选中
	 * 
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The clicked image's key is matched case-insensitively against each style value; on a
		// match the style is written to show_way and the borders are redrawn.
		if (evt.getSource() instanceof Image) {
			// 当前点击的展现样式
			for (ComponentType componentType : ComponentType.values()) {
				String showWayImageKey = ((Image) evt.getSource()).getKey();
				if (componentType.getVal().equalsIgnoreCase(showWayImageKey)) {
					this.getModel().setValue(SHOW_WAY, componentType.getVal());
					// 修改图片皮肤
					changeShowWaySelectedStyle(showWayImageKey);
				}

			}
		}
	}

	/**
	 * 修改展现样式Image的边框
	 * 
	 * @param showWayImageKey
	 */
	private void changeShowWaySelectedStyle(String showWayImageKey) {
		// Lowercased because every updateControlMetadata call here uses lowercase control keys.
		showWayImageKey = StringUtils.lowerCase(showWayImageKey);
		// 给选中的展现样式设置 border 选中的边框
		Map<String, Object> selectedParam = new HashMap<>(1);
		Map<String, Object> borders = new HashMap<>(4);
		// Metadata shape is s -> b -> {b, l, r, t}, with all four sides given a 2px theme-coloured
		// border.
		borders.put("b", "2px_solid_themeColor");
		borders.put("l", "2px_solid_themeColor");
		borders.put("r", "2px_solid_themeColor");
		borders.put("t", "2px_solid_themeColor");
		Map<String, Object> style = new HashMap<>(1);
		style.put("b", borders);
		selectedParam.put("s", style);
		this.getView().updateControlMetadata(showWayImageKey, selectedParam);
		// 给非选中的展现样式设置 border为空
		for (ComponentType componentType : ComponentType.values()) {
			if (!componentType.getVal().equalsIgnoreCase(showWayImageKey)) {
				Map<String, Object> unSelectedParam = new HashMap<>(1);
				Map<String, Object> borderMap = new HashMap<>(4);
				borderMap.put("b", "");
				borderMap.put("l", "");
				borderMap.put("r", "");
				borderMap.put("t", "");
				Map<String, Object> unSelectedStyle = new HashMap<>(1);
				unSelectedStyle.put("b", borderMap);
				unSelectedParam.put("s", unSelectedStyle);
				this.getView().updateControlMetadata(componentType.getVal().toLowerCase(), unSelectedParam);
			}
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 保存时校验商品获取方案和图片 根据获取得到商品信息和分录的图片判断校验
		FormOperate formOperate = (FormOperate) args.getSource();
		// Only the save operation is checked; other operations pass through untouched.
		if ("save".equals(formOperate.getOperateKey())) {
			// 当前楼层的商品组获取方式
			DynamicObject productObtain = (DynamicObject) this.getModel().getValue(PRODUCT_OBTAIN);
			// 当前商城楼层选中的组件样式
			Object showWay = this.getModel().getValue(SHOW_WAY);
			if (productObtain != null) {
				PmmProductObtainService pmmProductObtainService = PmmBusinessServiceFactory
						.serviceOf(PmmProductObtainService.class);
				PmmProdObtain pmmProdObtain = new PmmProdObtain(productObtain);

				ProductObtainResult productObtainResult = pmmProductObtainService.obtain(pmmProdObtain);
				// Goods from the scheme are grouped by category; each CategoryGoods holds one
				// category's goods list.
				List<CategoryGoods> categoryGoodsList = MainPageConfig.getCategoryGoods(productObtainResult, true);
				// 如果是分类商品方案 分类商品至少要5个为单位展示(建议)
				if (ComponentType.GOODS_LIST_THREE.getVal().equals(showWay)) { // 分类组件
					// The loop stops at the first category that fails a check, so at most one tip
					// appears and the save is not cancelled. Example: categories of 5 and 7 goods,
					// 5 passes both checks, 7 % 5 = 2 gives the multiple-of-5 tip.
					for (CategoryGoods categoryGoods : categoryGoodsList) {
						// 为达到较好的视觉效果，建议同一商品分类的商品数量大于等于5。
						if (categoryGoods.getGoodsList().size() < 5) {
							this.getView().showTipNotification(ResManager.loadKDString(
									"为达到较好的视觉效果，建议同一商品分类的商品数量大于等于5。",
									"PmmFloorEdit_0", "scm-pmm-formplugin"));
							break;
						}
						// 为达到较好的视觉效果，建议商品数量为5的倍数。
						if (categoryGoods.getGoodsList().size() % 5 != 0) {
							this.getView().showTipNotification(ResManager.loadKDString(
									"为达到较好的视觉效果，建议商品数量为5的倍数。",
									"PmmFloorEdit_1", "scm-pmm-formplugin"));
							break;
						}
					}
				}
				// 分类数量少于3时提示并结束校验
				if (ComponentType.GOODS_LIST_TWO.getVal().equals(showWay)) { // 6商品列表
					// Fewer than 3 categories shows a tip and returns without cancelling, skipping
					// the per-category size check.
					if (categoryGoodsList.size() < 3) {
						this.getView()
								.showTipNotification(ResManager.loadKDString("为达到较好的视觉效果，商品分录涉及的分类数量应大于等于3。",
										"PmmFloorEdit_2", "scm-pmm-formplugin"));
						return;
					}
					for (CategoryGoods categoryGoods : categoryGoodsList) {
						// 为达到较好的视觉效果，建议同一商品分类的商品数量大于等于5。
						if (categoryGoods.getGoodsList().size() < 5) {
							this.getView().showTipNotification(ResManager.loadKDString(
									"为达到较好的视觉效果，建议同一商品分类的商品数量大于等于5。",
									"PmmFloorEdit_0", "scm-pmm-formplugin"));
							break;
						}
					}
				}
				// 分类主题商品组：必须有图片，建议商品个数不低于10
				if (ComponentType.GOODS_LIST_ONE.getVal().equals(showWay)) {
					//获取方案是否维护了图片
					int count = getPictureCount();
					// A missing picture cancels the save, whereas too few goods (under 10) only
					// raises a tip.
					if (count == 0) {
						this.getView().showTipNotification(ResManager.loadKDString("请上传图片。", "PmmFloorEdit_9", "scm-pmm-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					if (productObtainResult.getSize() < 10) {
						this.getView().showTipNotification(ResManager.loadKDString("为达到较好的视觉效果，建议商品数量大于等于10。",
								"PmmFloorEdit_3", "scm-pmm-formplugin"));
					}

				}
				//分类主题商品周：必须有图片，建议商品个数不低于12
				if (ComponentType.GOODS_LIST_FIVE.getVal().equals(showWay)) {
					//获取方案是否维护了图片
					int count = getPictureCount();
					// Same rule as the style above, but the suggested minimum is 12 goods.
					if (count == 0) {
						this.getView().showTipNotification(ResManager.loadKDString("请上传图片。", "PmmFloorEdit_9", "scm-pmm-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					if (productObtainResult.getSize() < 12) {
						this.getView().showTipNotification(ResManager.loadKDString("为达到较好的视觉效果，建议商品数量大于等于12。",
								"PmmFloorEdit_4", "scm-pmm-formplugin"));
					}

				}

			} else {
				// Without a scheme, every style except the scrolling list cancels the save;
				// processing still continues to the checks below.
				if (!ComponentType.GOODS_LIST_FOUR.getVal().equals(showWay)) { // 商品列表滚动组件
					this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“商品获取方案”。",
							"PmmFloorEdit_10", "scm-pmm-formplugin"));
					args.setCancel(true);
				}
			}

			// 商品列表滚动组件至少需要一张图片，建议图片个数为4的倍数
			if (ComponentType.GOODS_LIST_FOUR.getVal().equals(showWay)) { // 商品列表滚动组件
				// The scrolling list is checked whether or not a scheme is set. Zero pictures is
				// an error that cancels; otherwise, for example, 6 pictures gives 6 % 4 = 2 and
				// only a tip.
				int count = getPictureCount();
				if (count == 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("至少录入一行分录。",
							"PmmFloorEdit_5", "scm-pmm-formplugin"));
					args.setCancel(true);
					return;
				}
				if (count % 4 != 0) {
					this.getView().showTipNotification(ResManager.loadKDString("为达到较好的视觉效果，建议图片数量为4的倍数。",
							"PmmFloorEdit_6", "scm-pmm-formplugin"));
				}
			}
			// 当选中的组件样式为：分类主题商品组、分类主题商品周时，“图片标题”为空则默认取名称
			List<String> list = Arrays.asList(ComponentType.GOODS_LIST_ONE.getVal(),
					ComponentType.GOODS_LIST_FIVE.getVal());
			// String.valueOf turns a null style into "null", which matches neither value. Only the
			// first picture row's title is defaulted, and propertyChanged keeps exactly one row
			// for these two styles.
			if (list.contains(String.valueOf(this.getModel().getValue(SHOW_WAY)))) {
				if (StringUtils.isBlank(this.getModel().getValue(PIC_TITLE, 0))) {
					this.getModel().setValue(PIC_TITLE, this.getModel().getValue("name"), 0);
				}
			}
		}
	}

	/**
	 * Returns 0 for an empty entry; rows whose picture is blank are not counted.
	 */
	private int getPictureCount() {
		DynamicObjectCollection entryCol = this.getModel().getEntryEntity(ENTRYENTITY);
		int count = 0;
		for (DynamicObject entry : entryCol) {
			String picUrl = entry.getString(PICTURE);
			if (StringUtils.isNotBlank(picUrl)) {
				count++;
			}
		}
		return count;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (PRODUCT_OBTAIN.equals(e.getProperty().getName())) {
			// Changing the scheme rebuilds the goods entry immediately.
			fillGoodsEntry();
		}
		if (SHOW_WAY.equals(e.getProperty().getName())) {
			// The new value is read from the first entry of the change set.
			Object newValue = e.getChangeSet()[0].getNewValue();
			setFieldMustInput(String.valueOf(newValue));
			// 刷新界面的组件显示
			this.getView().updateView(ENTRYENTITY);
			this.getView().updateView(PRODUCT_OBTAIN);

			if (ComponentType.GOODS_LIST_ONE.getVal().equals(newValue)
					|| ComponentType.GOODS_LIST_FIVE.getVal().equals(newValue)) {
				// 图片分录只保留一行
				int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
				if (entryRowCount == 0) {
					this.getModel().createNewEntryRow(ENTRYENTITY);
				} else {
					int[] rows = new int[entryRowCount - 1];
					for (int i = 1; i < entryRowCount; i++) {
						rows[i - 1] = i;
					}
					this.getModel().deleteEntryRows(ENTRYENTITY, rows);
				}
				// The advconap caption is switched to suit the style, using one label for the two
				// theme-image styles and another for the rest.
				String text = ResManager.loadKDString("左侧主题图", "PmmFloorEdit_7", "scm-pmm-formplugin");
				changeAdvconapText(text);
			} else {
				String text = ResManager.loadKDString("图片信息", "PmmFloorEdit_8", "scm-pmm-formplugin");
				changeAdvconapText(text);
			}

		}
	}

	/**
	 * 修改左右图片的描述
	 *
	 * @param text
	 */
	private void changeAdvconapText(String text) {
		Map<String, Object> map = new HashMap<>(1);
		Map<String, Object> nameMap = new HashMap<>(1);
		// The text is keyed by the current request's language name, so only that language's
		// caption is replaced.
		nameMap.put(RequestContext.get().getLang().name(), text);
		map.put("text", nameMap);
		this.getView().updateControlMetadata("advconap", map);
	}

	/**
	 * 图片分录维护与获取方案必录 需要加载页面进行设置
	 *
	 * @param showType
	 */
	private void setFieldMustInput(String showType) {
		BasedataEdit helpProduct = getControl(PRODUCT_OBTAIN);
		// The scheme is required for every style except the scrolling list. The picture is
		// required except for GOODS_LIST_TWO and GOODS_LIST_THREE, so the scrolling list requires
		// a picture but no scheme.
		helpProduct.setMustInput(!ComponentType.GOODS_LIST_FOUR.getVal().equals(showType));
		// 展现样式为GOODS_LIST_TWO、GOODS_LIST_THREE时图片非必录
		PictureEdit picture = getControl(PICTURE);
		picture.setMustInput(!Arrays.asList(ComponentType.GOODS_LIST_TWO.getVal(), ComponentType.GOODS_LIST_THREE.getVal()).contains(showType));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 关闭前不校验数据是否改变
		e.setCheckDataChange(false);
	}
}
