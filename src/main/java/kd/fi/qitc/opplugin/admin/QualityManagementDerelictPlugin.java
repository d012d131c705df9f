/*
 * Implements the discard operation for quality tasks. Tasks in TO_BE_DIS, DIS_EXCEPTION or RECYCLE
 * are marked DEPRECATED, with processstep COMPLETED and a completion time of now. While marking
 * them, the transaction step keeps a negative count of discarded tasks per sample library. After
 * the tasks are saved, each library's count is passed to SampleLibUtil.updateValidTotalNum,
 * followed by changeToComplete for the same library. Each task's change is also traced through
 * TaskTraceEntityUtil with its actual previous state.
 */
package kd.fi.qitc.opplugin.admin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.business.util.SampleLibUtil;
import kd.fi.qitc.business.util.TaskTraceEntityUtil;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

public class QualityManagementDerelictPlugin extends AbstractOperationServicePlugIn {

	/**
	 * samplelib.id feeds the per-library tally in the transaction step, and completiontime is
	 * loaded because that step sets it.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("processstep");
		fieldKeys.add("taskstate");
		fieldKeys.add("inspector");
		fieldKeys.add("samplelib.id");
		fieldKeys.add("completiontime");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {

			@Override
			public void validate() {
				if(dataEntities.length == 1) {
					DynamicObject entity = dataEntities[0].getDataEntity();
					// A task passes if its taskstate equals any one of the three allowed values;
					// it fails only when it matches none of them.
					if(!entity.getString("taskstate").equals(QualityTaskStatusEnum.TO_BE_DIS.getValue())
							&& !entity.getString("taskstate").equals(QualityTaskStatusEnum.DIS_EXCEPTION.getValue())
							&& !entity.getString("taskstate").equals(QualityTaskStatusEnum.RECYCLE.getValue())) {
						String hint = ResManager.loadKDString("请选择任务状态为“待分配”、“分配异常”或“回收”的任务。", "QualityManagementDerelictPlugin_0", "fi-qitc-opplugin");
						this.addMessage(dataEntities[0], hint, ErrorLevel.Error);
					}
				} else if(dataEntities.length > 1) {
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject entity = dataEntity.getDataEntity();
						if(!entity.getString("taskstate").equals(QualityTaskStatusEnum.TO_BE_DIS.getValue()) 
								&& !entity.getString("taskstate").equals(QualityTaskStatusEnum.DIS_EXCEPTION.getValue())
								&& !entity.getString("taskstate").equals(QualityTaskStatusEnum.RECYCLE.getValue())) {
							String name = entity.getString("name");
							String hint = String.format(ResManager.loadKDString("%s：任务状态不是“待分配”、“分配异常”、“回收”，不能“废弃”。", "QualityManagementDerelictPlugin_1", "fi-qitc-opplugin"), name);
							this.addMessage(dataEntity, hint, ErrorLevel.Error);
						}
					}
				}
			}
		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		Map<String, Object> customParams = null;
		DynamicObject[] entities = e.getDataEntities();
		// Maps each sample library id to the negative number of discarded tasks in that library.
		// For example, three tasks from library 10 and one from library 20 give {10=-3, 20=-1}.
		Map<Long, Integer> libCount = new HashMap<>();
		if(entities.length > 0) {
			for (DynamicObject entity : entities) {
				long sampleLibId = entity.getLong("samplelib.id");
				Integer count = libCount.get(sampleLibId);
				// The first task seen for a library stores -1, and each further task subtracts 1
				// from the stored value.
				libCount.put(sampleLibId, count == null ? -1 : count - 1);
				
				entity.set("processstep", QualityTaskStatusEnum.COMPLETED.getValue()); // 任务进程
				
				// The previous state is read before it is overwritten, since it may be any of the
				// three allowed states and the trace record needs the exact one.
				String oldTaskStatus = entity.getString("taskstate");
				entity.set("taskstate", QualityTaskStatusEnum.DEPRECATED.getValue()); // 任务状态
				entity.set("completiontime", new Date()); // 完成时间
				
				// Read back after the set, so it holds DEPRECATED's value in the form the entity
				// returns it.
				String newTaskStatus = entity.getString("taskstate");
				
				// 保存流程监控
				customParams = new HashMap<>();
				customParams.put("taskid", entity.get("id")); // 任务单ID
				String topic = String.valueOf(entity.get("name"));
				customParams.put("topic", topic); // 流程名称
				customParams.put("operation", QualityOperationEnum.DESERT.getValue()); // 流程动作
				customParams.put("newtaskstatus", newTaskStatus); // 任务新状态
				customParams.put("oldtaskstatus", oldTaskStatus); // 任务原状态
				TaskTraceEntityUtil.saveStateChange(customParams);
			}
			
			// Tasks are saved first. The library updates then run once per distinct library, not
			// once per task.
			SaveServiceHelper.save(entities);
			// 更新样本库有效品数
			for (Map.Entry<Long, Integer> entry : libCount.entrySet()) {
				Long key = entry.getKey();
				Integer value = entry.getValue();
				// Each library receives its own negative tally, such as -3 for library 10 in the
				// example above. changeToComplete is then called with the same id.
				SampleLibUtil.updateValidTotalNum(value, key);
				SampleLibUtil.changeToComplete(key);
			}
		}
	}
	
}
